/*
 * Lets the user choose between two finish codes, "svr" and "whi", for the first photo of a
 * StickerProject. It shows the sticker size and a struck-through list price next to a discount
 * price. The caller must set order, which needs at least one photo, before the dialog is shown;
 * selections is optional. onCreate takes order.photos.get(0) as item, seeds the choice from
 * item.description and calls refreshView. Tapping an option changes selectedType and redraws.
 * Apply builds a new StickerProject whose only photo is item carrying the chosen code, then sets
 * confirmed.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.ItemDetail;
import app.render.PageRenderer;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.sticker.StickerProject;

public class TinCaseOptionDialog extends Dialog implements View.OnClickListener {

    public BookData item;
    public StickerProject order;
    /**
     * Entries whose name equals item.thumbnail drive the size text and which options are offered.
     * The first entry's sortOrder becomes maxCount when Apply is pressed.
     */
    public ArrayList<ItemDetail> selections;
    public boolean confirmed=false;
    public String selectedType;

    public TinCaseOptionDialog() {
        super(null);
        new ArrayList<>();
        selections=new ArrayList<>();
        // Only a default: onCreate overwrites it from item.description.
        selectedType="svr";
    }
    public TinCaseOptionDialog(Context context) {
        super(context);
        new ArrayList<>();
        selections=new ArrayList<>();
        selectedType="svr";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_tincase_option_edit);
        // order must already be set with at least one photo, or this line throws.
        item=order.photos.get(0);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.btnClose).setOnClickListener(this);
        findViewById(R.id.btnApply).setOnClickListener(this);
        findViewById(R.id.layoutSilver).setOnClickListener(this);
        findViewById(R.id.layoutWhite).setOnClickListener(this);
        selectedType=item.description;
        // An empty stored code falls back to silver.
        if(selectedType.equals("")) selectedType="svr";
        refreshView();
    }
    public final void refreshView(){
        ((TextView)findViewById(R.id.txtSize)).setText(PageRenderer.getStickerSizeLabel(order.mode));
        if(selections!=null) {
            for (int i = 0; i < selections.size(); i++) {
                // Every selection entry is checked, not just the first. On a match, item.layout
                // fills the cm-size field. A "large" item is forced to silver, both here and in
                // item.description, and the white option is hidden.
                if (selections.get(i).name.equals(item.thumbnail)) {
                    ((TextView) findViewById(R.id.txtCmSize)).setText(item.layout);
                    ((TextView) findViewById(R.id.txtSize)).setText(PageRenderer.getStickerSizeLabel(order.mode));
                    if (item.fontColorName.equals("large")) {
                        item.description="svr";
                        selectedType="svr";
                        findViewById(R.id.layoutWhite).setVisibility(View.INVISIBLE);
                    }else{
                        findViewById(R.id.layoutWhite).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // The chosen option gets check_on and dark text, and the other gets check_off and grey
        // text.
        if(selectedType.equals("svr")){
            ((ImageView)findViewById(R.id.imageSilver)).setImageResource(R.drawable.check_on);
            ((TextView)findViewById(R.id.txtSilver)).setTextColor(Color.parseColor("#222450"));
            ((ImageView)findViewById(R.id.imageWhite)).setImageResource(R.drawable.check_off);
            ((TextView)findViewById(R.id.txtWhite)).setTextColor(Color.parseColor("#8C8C8C"));
        }else if(selectedType.equals("whi")){
            ((ImageView)findViewById(R.id.imageSilver)).setImageResource(R.drawable.check_off);
            ((TextView)findViewById(R.id.txtSilver)).setTextColor(Color.parseColor("#8C8C8C"));
            ((ImageView)findViewById(R.id.imageWhite)).setImageResource(R.drawable.check_on);
            ((TextView)findViewById(R.id.txtWhite)).setTextColor(Color.parseColor("#222450"));
        }else{
            // An empty code is drawn as silver and stored as "svr". Any other unknown code leaves
            // both option views unchanged.
            if(selectedType.equals("")){
                ((ImageView)findViewById(R.id.imageSilver)).setImageResource(R.drawable.check_on);
                ((TextView)findViewById(R.id.txtSilver)).setTextColor(Color.parseColor("#222450"));
                ((ImageView)findViewById(R.id.imageWhite)).setImageResource(R.drawable.check_off);
                ((TextView)findViewById(R.id.txtWhite)).setTextColor(Color.parseColor("#8C8C8C"));
                selectedType="svr";
            }
        }

        // "#,##0" groups thousands, so coverKind "15000" is shown as "15,000원". Integer.valueOf
        // throws NumberFormatException unless both price fields hold plain digit strings.
        DecimalFormat myFormatter=new DecimalFormat("#,##0");

        ((TextView)findViewById(R.id.txtSellingPrice)).setText(myFormatter.format(Integer.valueOf(item.coverKind))+"원");
        ((TextView)findViewById(R.id.txtDiscountPrice)).setText(myFormatter.format(Integer.valueOf(item.sizeName))+"원");
        TextView textView=findViewById(R.id.txtSellingPrice);
        // OR-ing the flag adds the strike-through while keeping the view's existing paint flags.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnClose:
                confirmed=false;
                dismiss();
                break;
            case R.id.btnApply:
                confirmed=true;
                // The passed-in order is replaced, not edited, so the caller must read the order
                // field after dismissal to get the result.
                order=new StickerProject();
                // "large" maps to mode 11 and "middle" to 10. "small", or any other value, maps to
                // 9.
                switch (item.fontColorName){
                    case "large":
                        order.mode=11;
                        break;
                    case "middle":
                        order.mode=10;
                        break;
                    case "small":
                    default:
                        order.mode=9;
                        break;
                }
                if(selections!=null){
                    // A non-null but empty selections list throws IndexOutOfBoundsException here.
                    order.maxCount=selections.get(0).sortOrder;
                }
                item.description=selectedType;
                order.photos.clear();
                order.photos.add(item);
                order.photoNames.clear();
                // photoNames ends with one entry, the item's fontStyle, matching the single photo
                // added above.
                order.photoNames.add(order.photos.get(0).fontStyle);
                dismiss();
                break;
            case R.id.layoutSilver:
                // Tapping the option that is already selected returns early and skips the redraw.
                if(selectedType.equals("svr")) return;
                selectedType="svr";
                refreshView();
                break;
            case R.id.layoutWhite:
                if(selectedType.equals("whi")) return;
                selectedType="whi";
                refreshView();
                break;
            default:
                break;
        }

    }
}
