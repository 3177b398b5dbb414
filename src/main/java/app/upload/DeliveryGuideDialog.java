/*
 * Shows a two-tab delivery guide dialog whose texts are built once in onCreate from the public
 * fields, so paymentAmount, minFreeAmount, lightningNotice and the starting kind must be set
 * before the dialog is first shown. The kind field picks the visible tab. Tapping a tab label
 * stores the new kind in onClick and calls updateKindTabs, which restyles both labels and switches
 * which content layout is visible. The detail row starts WebViewActivity with a title and an
 * address instead of changing tabs.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenralix.app.R;
import fenralix.app.WebViewActivity;
import app.render.AppUtils;

public class DeliveryGuideDialog extends Dialog implements View.OnClickListener {
    /**
     * Tab selector read by updateKindTabs: 0 shows the first tab, and any other value shows the
     * second, since only equality with 0 is tested.
     */
    public int kind = 0;
    /**
     * Formatted with %,d into the parcel free-shipping line, so 30000 appears as 30,000 using the
     * default locale's grouping separator.
     */
    public int paymentAmount = 0;
    public int minFreeAmount = 0;
    /**
     * An empty string hides the extra sixth lightning row, and any other text is shown in it. It
     * must not be null, because onCreate calls equals on it.
     */
    public String lightningNotice = "";

    public DeliveryGuideDialog(Context context) {
        super(context);
    }

    /**
     * The selected label is underlined through Html.fromHtml and drawn in the accent color, the
     * other is plain grey, and exactly one of the two content layouts stays visible. It calls
     * findViewById, so it only works after setContentView has run in onCreate.
     */
    public final void updateKindTabs() {
        if (this.kind == 0) {
            ((TextView) findViewById(R.id.txtKind1)).setText(Html.fromHtml("<u>국내 배송</u>"));
            ((TextView) findViewById(R.id.txtKind2)).setText("해외 배송");
            ((TextView) findViewById(R.id.txtKind1)).setTextColor(Color.parseColor("#2DC0F9"));
            ((TextView) findViewById(R.id.txtKind2)).setTextColor(Color.parseColor("#808080"));
            findViewById(R.id.layoutKind1).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutKind2).setVisibility(View.GONE);
            // Returning here keeps the second-tab styling below from overwriting the first-tab
            // state.
            return;
        }
        ((TextView) findViewById(R.id.txtKind1)).setText("국내 배송");
        ((TextView) findViewById(R.id.txtKind2)).setText(Html.fromHtml("<u>해외 배송</u>"));
        ((TextView) findViewById(R.id.txtKind1)).setTextColor(Color.parseColor("#808080"));
        ((TextView) findViewById(R.id.txtKind2)).setTextColor(Color.parseColor("#2DC0F9"));
        findViewById(R.id.layoutKind1).setVisibility(View.GONE);
        findViewById(R.id.layoutKind2).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int k;
        // Only the two tab labels fall through to the kind update below. The detail row and any
        // other id return early, so the tabs stay as they are.
        switch (v.getId()) {
            case R.id.txtKind1:
                k = 0;
                break;
            case R.id.txtKind2:
                k = 1;
                break;
            case R.id.detailViewLayout:
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                // The screen title and the page address go to WebViewActivity as extras under the
                // keys TITLE and URL.
                intent.putExtra("TITLE", "번개배송");
                Context context = getContext();
                AppUtils.getServerUrl(context);
                intent.putExtra("URL", "https://app100.photolab.example//event/quick_delivery/quick_delivery.asp");
                getContext().startActivity(intent);
                return;
            default:
                return;
        }
        // Storing kind before the redraw keeps the field and the on-screen tab in step, so a later
        // call to updateKindTabs shows the same tab.
        this.kind = k;
        updateKindTabs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout has to be inflated before any findViewById call below, or those lookups find
        // no views.
        setContentView(R.layout.dlg_delivery_guide);
        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeliveryGuideDialog.this.dismiss();
            }
        });
        // Both tab labels and the detail row share this dialog's onClick, which tells them apart
        // by view id. The close image has its own listener.
        findViewById(R.id.txtKind1).setOnClickListener(this);
        findViewById(R.id.detailViewLayout).setOnClickListener(this);
        findViewById(R.id.txtKind2).setOnClickListener(this);
        ((TextView) findViewById(R.id.txtParcel)).setText("택배로 배송됩니다.");
        ((TextView) findViewById(R.id.txtParcel1)).setText("실 결제금액 " + String.format("%,d", new Object[]{Integer.valueOf(this.paymentAmount)}) + "원 이상인 경우 무료배송이 적용됩니다.");
        // Both branches set the same six lightning texts. They differ only in whether
        // txtLightning6 gets the notice and whether its row is shown.
        if (this.lightningNotice.equals("")) {
            ((TextView) findViewById(R.id.txtLightning)).setText("번개배송은 포토랩만의 특송 서비스로 별도의 비용을 받지 않고 좀 더 빠르게 배송해 드리고 있습니다.");
            ((TextView) findViewById(R.id.txtLightning1)).setText("일반 사진인화, 꼼꼼한 사진인화, 포토북 상품에 한하여 서울 전체, 수원/부천/인천 일부 & 실 결제금액" + String.format("%,d", new Object[]{Integer.valueOf(this.minFreeAmount)}) + "원 이상인 경우 무료 번개배송을 선택하실 수 있습니다.");
            ((TextView) findViewById(R.id.txtLightning2)).setText("주문 시 \"번개배송\"을 선택한 경우에만 제공됩니다");
            ((TextView) findViewById(R.id.txtLightning3)).setText("1일 배송 가능 물량이 한정되어 있는 관계로 주문량에 따라 번개배송을 선택하지 못할 수 있습니다.");
            ((TextView) findViewById(R.id.txtLightning4)).setText("당일 오전 9시 전까지 번개배송 신청 시 당일 수령이 가능하며, 9시 이후 주문은 그 다음날 받으실 수 있습니다.");
            ((TextView) findViewById(R.id.txtLightning5)).setText("무통장입금 결제의 경우 입금 확인 시간에 따라 번개배송 발송 일자가 달라질 수 있습니다.");
            ((LinearLayout) findViewById(R.id.layoutLightning6)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.txtLightning)).setText("번개배송은 포토랩만의 특송 서비스로 별도의 비용을 받지 않고 좀 더 빠르게 배송해 드리고 있습니다.");
            ((TextView) findViewById(R.id.txtLightning1)).setText("일반 사진인화, 꼼꼼한 사진인화, 포토북 상품에 한하여 서울 전체, 수원/부천/인천 일부 & 실 결제금액" + String.format("%,d", new Object[]{Integer.valueOf(this.minFreeAmount)}) + "원 이상인 경우 무료 번개배송을 선택하실 수 있습니다.");
            ((TextView) findViewById(R.id.txtLightning2)).setText("주문 시 \"번개배송\"을 선택한 경우에만 제공됩니다");
            ((TextView) findViewById(R.id.txtLightning3)).setText("1일 배송 가능 물량이 한정되어 있는 관계로 주문량에 따라 번개배송을 선택하지 못할 수 있습니다.");
            ((TextView) findViewById(R.id.txtLightning4)).setText("당일 오전 9시 전까지 번개배송 신청 시 당일 수령이 가능하며, 9시 이후 주문은 그 다음날 받으실 수 있습니다.");
            ((TextView) findViewById(R.id.txtLightning5)).setText("무통장입금 결제의 경우 입금 확인 시간에 따라 번개배송 발송 일자가 달라질 수 있습니다.");
            ((TextView) findViewById(R.id.txtLightning6)).setText(this.lightningNotice);
            ((LinearLayout) findViewById(R.id.layoutLightning6)).setVisibility(View.VISIBLE);
        }
        // Applies whatever kind was set before showing, so the dialog can open on either tab.
        updateKindTabs();
    }
}
