/*
 * Detail screen for one photo book design, passed in as a serialized "Design" extra. onCreate
 * fills the main image, the texts and one preview image per qualifying cover item, then starts
 * LoadConfigTask. That task builds the product's book specs on a worker thread behind a
 * non-cancelable loading dialog. Either Use button opens option selection with the product, the
 * design, the product name and the book spec matching this product, and closes this screen. Back
 * closes it with RESULT_CANCELED.
 */
package fenralix.app.newphotobook;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LoadingDialog;

import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

public class PhotoBookDesignDetailViewActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * Set once in onCreate from the intent; every text, image and cover preview on this screen is
     * read from it.
     */
    public BookData design;
    public LoadingDialog progressDialog;
    public int productId;
    public String productName;
    public LinearLayout imageLayout = null;
    /**
     * Replaced as a whole by LoadConfigTask on the worker thread and read by onClick; it is empty
     * until the task finishes.
     */
    public ArrayList<BookSpec> bookConfigs = new ArrayList<>();

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.calendar_design_detail);
        // Product id decides the image field, the cover spec name and the spec match below; it
        // falls back to 3 when the caller sends none.
        this.productId = getIntent().getIntExtra("Product", 3);
        this.productName = getIntent().getStringExtra("Product_Name");
        // The rest of onCreate dereferences this design, so the caller must pass a "Design" extra.
        this.design = (BookData) getIntent().getSerializableExtra("Design");
        ((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnUse)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnBottomUse)).setOnClickListener(this);
        // Main image URL comes from sizeLabel, except for products whose pattern letter is "S",
        // which use commentText instead.
        String str = this.design.sizeLabel;
        if (PageRenderer.getPatternLetter(this.productId).equals("S")) {
            str = this.design.commentText;
        }
        ImageView imageView = findViewById(R.id.imgMain);
        this.imageLoader.display(str, imageView, this.displayOptions);
        imageView.setAdjustViewBounds(true);
        ((TextView) findViewById(R.id.txtTitle)).setText(this.design.fontFace);
        ((TextView) findViewById(R.id.txtImgCnt)).setText(this.design.backgroundFile);
        ((TextView) findViewById(R.id.txtSize)).setText("파일크기 " + this.design.scale + "MB");
        ((TextView) findViewById(R.id.txtDetail)).setText("");
        this.imageLayout = findViewById(R.id.layoutImage);
        for (int i = 0; i < this.design.coverItems.size(); i++) {
            // An item qualifies when it has a non-empty image and is either not of type "cover" or
            // is the cover whose value equals this product's card spec name. Covers for other
            // specs are left out.
            if ((!this.design.coverItems.get(i).attrType.equals("cover") || this.design.coverItems.get(i).attrValue.equals(PageRenderer.getCardSpecName(this.productId))) && !this.design.coverItems.get(i).attrImage.isEmpty()) {
                AppUtils.getServerUrl(this);
                String str2 = "https://files.example//download/photobook_s8/preview/" + this.design.coverItems.get(i).attrImage;
                ImageView imageView2 = new ImageView(this);
                this.imageLoader.display(str2, imageView2, this.displayOptions);
                imageView2.setAdjustViewBounds(true);
                imageView2.setPadding(50, 30, 50, 30);
                this.imageLayout.addView(imageView2);
            }
        }
        // Started last, so the loading dialog appears over a screen whose images and texts are
        // already set up.
        new LoadConfigTask().execute(new Void[0]);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.btnBack) {
            // Any id other than Back and the two Use buttons is ignored.
            if (id == R.id.btnBottomUse || id == R.id.btnUse) {
                Intent intent = new Intent(this, PhotoBookOptionSelectActivity.class);
                intent.putExtra("Product", this.productId);
                intent.putExtra("Design", this.design);
                ArrayList<BookSpec> arrayList = this.bookConfigs;
                if (arrayList != null) {
                    // The loop does not stop at a match, so if several specs fit both size and
                    // kind, the last one is the one sent. With no match, no "BookConfig" extra is
                    // added.
                    for (int i = 0; i < this.bookConfigs.size(); i++) {
                        BookSpec bookSpec = this.bookConfigs.get(i);
                        if (bookSpec.size.equals(PageRenderer.getSizeLabel4(this.productId))) {
                            if (bookSpec.kind.equals(PageRenderer.getPatternLetter(this.productId))) {
                                intent.putExtra("BookConfig", bookSpec);
                            }
                        }
                    }
                }
                intent.putExtra("Product_Name", this.productName);
                startActivity(intent);
                // Finishing drops this screen from the back stack once option selection is open.
                finish();
                overridePendingTransition(0, 0);
                return;
            }
            return;
        }
        onBackPressed();
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        // The caller's onActivityResult does not go on to option
        // selection.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        // The task only hides the dialog, so it is dismissed here to release it with the window.
        Dialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Loads the product's book specs off the main thread; the dialog shown in onPreExecute stays
     * up until onPostExecute.
     */
    public class LoadConfigTask extends AsyncTask<Void, Void, Object> {
        public LoadConfigTask() {
        }

        @Override // android.os.AsyncTask
        public void onPreExecute() {
            PhotoBookDesignDetailViewActivity.this.progressDialog = new LoadingDialog(PhotoBookDesignDetailViewActivity.this);
            // Back cannot dismiss the dialog while the specs are still loading.
            PhotoBookDesignDetailViewActivity.this.progressDialog.setCancelable(false);
            PhotoBookDesignDetailViewActivity.this.progressDialog.show();
        }

        @Override // android.os.AsyncTask
        public Object doInBackground(Void... voidArr) {
            PhotoBookDesignDetailViewActivity photoBookDesignDetailViewActivity = PhotoBookDesignDetailViewActivity.this;
            // The loader is built here on the worker thread, and its bookConfigs list then
            // replaces the activity's list.
            PhotobookFormConfigLoader configLoader = new PhotobookFormConfigLoader(photoBookDesignDetailViewActivity, photoBookDesignDetailViewActivity.productId);
            PhotoBookDesignDetailViewActivity.this.bookConfigs = configLoader.bookConfigs;
            return null;
        }

        @Override // android.os.AsyncTask
        public void onPostExecute(Object obj) {
            if (!isCancelled()) {
                // hide keeps the dialog object alive; onDestroy dismisses it later.
                PhotoBookDesignDetailViewActivity.this.progressDialog.hide();
            }
        }
    }
}
