/*
 * Shows the chosen mini banner design with its size, lets the user switch between the two output
 * options and keeps the discount price in step. The price is written into design.sizeType, so the
 * value shown is the one carried on as layout.stats. Make and Next both run LoadLayoutTask, which
 * downloads the layout XML, builds a BookLayout and opens SinglePageSelectImageActivity with an
 * empty bookmark list.
 */
package fenralix.app.xbanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import app.model.BookLayout;
import app.model.BookmarkStore;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.SelectOptionDialog;
import app.xbanner.XbannerUtils;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.general.SinglePageSelectImageActivity;
import imageloader.ImageLoader;

/**
 * Option screen of the mini banner: shows the chosen design (designInfo) with its size, lets the
 * user pick the output option (print with stand, or print only) and shows the discount price for
 * it. Make reads the design's layout XML into a BookLayout that carries the design (stats, whose
 * sizeType holds the price) and the option (title), then opens the photo picker for "xbanner".
 */
public class XbannerOptionSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

    public BookData design;
    /**
     * The index into this array is selectedOption, which is also passed to getDiscountPrice.
     */
    public String[] options = {"출력 + 거치대", "출력만"};
    public int selectedOption = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xbanner_option_select);

        // The design must be present, with at least one cover item: coverItems.get(0) gives both
        // the preview image (attrImage) and the layout URL (attrName).
        design = (BookData) getIntent().getSerializableExtra("designInfo");

        findViewById(R.id.btnMake).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.txtOption).setOnClickListener(this);

        ImageLoader.getInstance().displayImage(design.coverItems.get(0).attrImage, findViewById(R.id.imgDesign));
        ((TextView) findViewById(R.id.txtDesign)).setText(design.fontFace);
        ((TextView) findViewById(R.id.txtSize)).setText(design.thumbnail);
        updatePrice();
    }

    public void updatePrice() {
        ((TextView) findViewById(R.id.txtOption)).setText(options[selectedOption]);
        // Runs at start and after every confirmed option change. The label, the stored price and
        // the shown price therefore always follow selectedOption; the price depends on the size
        // text in thumbnail and on the option index.
        design.sizeType = XbannerUtils.getDiscountPrice(this, design.thumbnail, selectedOption);
        ((TextView) findViewById(R.id.txtDiscountPrice)).setText(new DecimalFormat("#,##0").format(design.sizeType) + "원");
    }

    @Override
    public void onBackPressed() {
        // Back always starts design selection anew rather than returning to a screen below.
        startActivity(new Intent(this, XbannerDesignSelectActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMake:
            case R.id.btnNext:
                new LoadLayoutTask().execute();
                break;
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.txtOption:
                SelectOptionDialog dialog = new SelectOptionDialog(this, options, selectedOption);
                dialog.title = "옵션 선택";
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        SelectOptionDialog dlg = (SelectOptionDialog) d;
                        // Only a confirmed choice changes the option; cancelling keeps the old
                        // option and price.
                        if (dlg.selected) {
                            selectedOption = dlg.selectedIndex;
                            updatePrice();
                        }
                    }
                });
                break;
        }
    }

    /** Fetches the design's layout XML into XBANNER_DIR and reads it into the banner layout. */
    public class LoadLayoutTask extends AsyncTask<Void, Void, BookLayout> {

        @Override
        public void onPreExecute() {
            if (photoLoader != null) photoLoader.show();
        }

        @Override
        public BookLayout doInBackground(Void... params) {
            String url = design.coverItems.get(0).attrName;
            PageRenderer.ensureDirectory(StoragePaths.xBannerPath);
            // The local name is the URL's file name without its extension, plus ".xml": a URL
            // ending in banner01.xml gives banner01.xml under xBannerPath.
            String localPath = StoragePaths.xBannerPath + AppUtils.getFileNameWithoutExtension(url) + ".xml";
            AppUtils.downloadFile(url, localPath);
            // Runs on the background thread, after the download returns.
            BookLayout layout = new BookLayout(localPath, XbannerOptionSelectActivity.this);
            layout.stats = design;
            layout.title = options[selectedOption];
            layout.subtitle = design.fontFace;
            return layout;
        }

        @Override
        public void onPostExecute(BookLayout layout) {
            if (photoLoader != null) photoLoader.dismiss();
            // Bookmarks are cleared so the photo picker starts with nothing chosen.
            BookmarkStore.bookmarks.clear();
            Intent intent = new Intent(XbannerOptionSelectActivity.this, SinglePageSelectImageActivity.class);
            intent.putExtra("product_name", "xbanner");
            intent.putExtra("xbanner", layout);
            startActivity(intent);
            // This screen closes once the picker starts.
            finish();
        }
    }
}
