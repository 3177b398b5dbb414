/*
 * Builds a borderless dialog that lists cart discounts. It adds one applied row for each PageInfo
 * entry, an extra unapplied row for each entry whose right field is nonzero, and, when a
 * DeliveryPriceEvent is given, a shipping row. All rows come from the cart_discount_item layout
 * and are added once in onCreate, so the list and delivery must be set before the dialog is first
 * shown. Changing them later does not rebuild the rows. The OK button only dismisses.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.DeliveryPriceEvent;
import app.model.PageInfo;
import app.printsquare.PriceFormatter;
import fenralix.app.R;

public class CartDiscountDialog extends Dialog {
    public Context context;
    /**
     * Each entry yields one row in the applied list, and an empty list leaves only the shipping
     * row, if any. The list must be non-null, since onCreate calls size() on it.
     */
    public ArrayList<PageInfo> discounts;
    /**
     * Optional. When it is null, no shipping row is added.
     */
    public DeliveryPriceEvent delivery = null;

    public CartDiscountDialog(Context context, ArrayList<PageInfo> discounts, DeliveryPriceEvent delivery) {
        super(context);
        this.context = context;
        this.discounts = discounts;
        this.delivery = delivery;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features can no longer be requested
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background lets the layout's own shape show without the default
        // dialog frame behind it.
        Drawable width = new ColorDrawable(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(width);

        setContentView(R.layout.dlg_cart_discount);

        findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The pattern groups thousands and drops any fraction, so 3400 is passed to PriceFormatter
        // as 3,400 before the suffix is added.
        DecimalFormat formatter = new DecimalFormat("#,##0");

        LinearLayout layoutUnapplied = findViewById(R.id.layoutUnapplied);


        LinearLayout layoutAppliedList = findViewById(R.id.layoutAppliedList);
        LinearLayout layoutUnappliedList = findViewById(R.id.layoutUnappliedList);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for(int i=0; i<discounts.size(); i++) {
            // Inflating with a null parent means the item root's layout_ attributes are not
            // applied, so addView gives the row the LinearLayout's default parameters.
            View view = inflater.inflate(R.layout.cart_discount_item, null);
            // Both prices share the base alpha plus a per-unit rate times (top - right). The rate
            // is bottom for the struck-through original price and left for the discounted price.
            // For alpha 1000, bottom 300, left 200, top 10 and right 2, the row shows 3,400 struck
            // through and 2,600.
            PageInfo discount = discounts.get(i);
            ((TextView)view.findViewById(R.id.txtType)).setText("사진인화");
            ((TextView)view.findViewById(R.id.txtSize)).setText(discount.label);
            ((TextView)view.findViewById(R.id.txtOriginalPrice)).setText(PriceFormatter.format(formatter, discount.alpha + discount.bottom * (discount.top-discount.right), new StringBuilder(), "원"));
            ((TextView)view.findViewById(R.id.txtOriginalPrice)).setPaintFlags(((TextView)view.findViewById(R.id.txtOriginalPrice)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            ((TextView)view.findViewById(R.id.txtDiscountPrice)).setText(PriceFormatter.format(formatter, discount.alpha + discount.left * (discount.top-discount.right), new StringBuilder(), "원"));
            layoutAppliedList.addView(view);


            // A nonzero right adds a second row to the unapplied list and makes that section
            // visible. The row shows top with its own suffix and hides the discount price column.
            // Nothing here hides the section again, so one such entry is enough to show it.
            if(discount.right != 0) {
                layoutUnapplied.setVisibility(View.VISIBLE);
                view = inflater.inflate(R.layout.cart_discount_item, null);
                ((TextView)view.findViewById(R.id.txtType)).setText("사진인화");
                ((TextView)view.findViewById(R.id.txtSize)).setText(discount.label);
                ((TextView)view.findViewById(R.id.txtOriginalPrice)).setText(PriceFormatter.format(formatter, discount.top, new StringBuilder(), "장까지"));
                view.findViewById(R.id.txtDiscountPrice).setVisibility(View.GONE);
                layoutUnappliedList.addView(view);
            }
        }

        if(delivery != null) {
            View view = inflater.inflate(R.layout.cart_discount_item, null);

            String item = "";
            // Switching on a String requires delivery.title to be non-null. A code not listed here
            // leaves item as an empty string, so the row's type text is blank.
            switch(delivery.title) {
                case "NR": item = "스티커";       break;
                case "NA": item = "출력";       break;
                case "NQ": item = "판스티커";      break;
                case "NU": item = "텀블러";      break;
                case "C2":
                case "CC":
                case "DD":
                    item = "포토달력";
                    break;
                case "WD": item = "캔버스액자";
                    break;
                case "LL": item = "대형출력";
                    break;
                case "G":  item = "사진인화";
                    break;
                case "YG": item = "머그컵";
                    break;
                case "UT": item = "포토팩";
                    break;

                case "H":  item = "포토북";
                    break;
                case "HA":
                case "HB":
                    item = "인화포토북";
                    break;
                case "HC": item = "심플북";
                    break;
                case "UU": item = "폰케이스";
                    break;
                case "UZ":   item = "아이챌린지 포토팩";
                    break;
                case "HK": item = "키즈북";
                    break;
                case "HN":  item = "포토버튼"; break;
                case "HS":  item = "인스타그램 포토북"; break;
                case "I": item = "포토액자"; break;
                case "YA":  item = "메탈액자"; break;
                case "HX":  item = "미니배너"; break;
                case "TB": item = "틴케이스"; break;
            }

            ((TextView)view.findViewById(R.id.txtType)).setText(item);

            ((TextView)view.findViewById(R.id.txtSize)).setText("배송비");
            ((TextView)view.findViewById(R.id.txtOriginalPrice)).setText("3,000원");
            ((TextView)view.findViewById(R.id.txtOriginalPrice)).setPaintFlags(((TextView)view.findViewById(R.id.txtOriginalPrice)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            ((TextView)view.findViewById(R.id.txtDiscountPrice)).setText("0원");


            // The shipping row goes after all discount rows in the applied list, with a fixed fee
            // struck through and zero shown as the price.
            layoutAppliedList.addView(view);
        }
    }
}
