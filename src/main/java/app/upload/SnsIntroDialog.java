/*
 * Shows a summary of a user's book: the user's name and picture, plus the book's type, period,
 * cover, page count, list price and discounted price, all passed to the constructor. The
 * constructor also builds the image options. onCreate fills the layout from the stored fields, and
 * the confirm button only closes the dialog.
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

import imageloader.DisplayImageOptions;
import imageloader.ImageLoader;
import fenralix.app.R;

public class SnsIntroDialog extends Dialog {
    public String pictureUrl;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in the constructor: a stub image while loading, memory and disk caching, EXIF
     * orientation handling, and the view reset before each load.
     */
    public DisplayImageOptions displayOptions;
    public String userName;
    /**
     * Only the value 4 replaces the type label; any other value keeps the layout's own text.
     */
    public int bookType;
    public String period;
    public String coverType;
    public int pageCount;
    public int price;
    public int discountPrice;


    public SnsIntroDialog(Context context, String name, String url, int bookType, String period, String coverType, int pageCount, int price, int discountPrice) {
        super(context);


        this.userName = name;
        this.pictureUrl = url;
        this.bookType = bookType;
        this.period = period;
        this.coverType = coverType;
        this.pageCount = pageCount;
        this.price = price;
        this.discountPrice = discountPrice;

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.imageResOnLoading = R.drawable.stub;
        optionsBuilder.cacheInMemory = true;
        optionsBuilder.cacheOnDisk = true;
        optionsBuilder.considerExifParams = true;
        optionsBuilder.resetViewBeforeLoading = true;

        this.displayOptions = optionsBuilder.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_sns_introduce);
        // Groups thousands with commas and shows no decimals, so 12345 becomes "12,345".
        DecimalFormat formatter = new DecimalFormat("#,##0");

        // Names longer than 8 characters are cut to their first 7 and given a shortened suffix, so
        // a 10-character name keeps 7. Names of 8 or fewer get the plain suffix. A null name
        // throws here.
        if (this.userName.length() > 8) {
            this.userName = this.userName.substring(0, 7) + "..님";
            ((TextView)findViewById(R.id.txtUserName)).setText(this.userName);
        } else ((TextView)findViewById(R.id.txtUserName)).setText(this.userName + "님");

        if (this.bookType == 4)
            ((TextView)findViewById(R.id.txtSNSBookType)).setText("인스타그램북");

        // Loads pictureUrl into user_picture with the constructor's options and no listener.
        imageLoader.displayImage(this.pictureUrl, (ImageView)findViewById(R.id.user_picture), this.displayOptions, null);

        ((TextView)findViewById(R.id.txtPeriod)).setText(this.period);
        ((TextView)findViewById(R.id.txtCoverType)).setText(this.coverType);
        // Page count and prices are shown as given. The list price is struck through by adding the
        // flag to the existing paint flags, and the discounted price is left plain.
        TextView pageValueTxt = findViewById(R.id.txtPageNumber);
        pageValueTxt.setText(this.pageCount + " page");

        ((TextView)findViewById(R.id.txtCountPrice)).setText(formatter.format(this.price) + "원");
        ((TextView)findViewById(R.id.txtCountPrice)).setPaintFlags(((TextView)findViewById(R.id.txtCountPrice)).getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);

        ((TextView)findViewById(R.id.txtDisCountPrice)).setText(formatter.format(this.discountPrice) + "원");

        View confirmBtn = findViewById(R.id.btnConfirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
