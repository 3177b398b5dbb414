/*
 * Shows a list of smarttok sticker designs and starts a sticker draft from the one the user picks.
 * onCreate creates a StickerProject draft and an empty adapter, then runs DesignLoadTask, which
 * shows a loading dialog and fetches products and options through ConfigLoader off the UI thread.
 * When the task completes, it either shows a network toast or runs DesignListUpdater, which copies
 * the products into displayedDesigns and rebinds a fresh DesignAdapter. Each row loads its preview
 * through ImageLoader with imageTransform, and the row button fills the shared draft and hands it
 * to StickerDesignUpdateActivity. The draft, both design lists and the dialog are activity fields
 * shared by the task, the updater and the adapter.
 */
package fenralix.app.sticker.smattok;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.config.ConfigLoader;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LoadingDialog;

import fenralix.app.MainHomeActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.sticker.StickerDesignUpdateActivity;
import fenralix.app.sticker.StickerProject;

import image.ImageCallback;
import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

/**
 * Acts as the click listener for the back and information buttons that onCreate wires up.
 */
public class SmarttokDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

    public int stickerType;
    /**
     * The single draft for this screen: the load task may set its maxCount, and a row button later
     * overwrites its mode, count and photos before passing it on.
     */
    public StickerProject stickerDraft;
    public ListView designList;
    /**
     * Created in onPreExecute, so it stays null until the task has started; onDestroy checks for
     * that before dismissing.
     */
    public LoadingDialog progressDialog;
    /**
     * Replaced wholesale by ConfigLoader's product list in doInBackground; onPostExecute treats
     * null or empty as a failed load.
     */
    public ArrayList<BookData> loadedDesigns = new ArrayList<>();
    /**
     * The copies that the adapter counts and renders; DesignListUpdater appends to this list.
     */
    public ArrayList<BookData> displayedDesigns = new ArrayList<>();
    public DesignAdapter designAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smarttok_design_select);

        // The same value 12 is written again to the draft's mode when a design is chosen.
        stickerType = 12;

        LinearLayout categoryLayout = findViewById(R.id.layoutCategoryP);
        categoryLayout.setVisibility(View.GONE);
        stickerDraft = new StickerProject();
        stickerDraft.mode = stickerType;

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnInformation).setOnClickListener(this);


        designList = findViewById(R.id.listDesign);
        designAdapter = new DesignAdapter();
        designList.setAdapter(designAdapter);

        // The adapter is attached before loading starts, so the list shows nothing until
        // DesignListUpdater rebinds it.
        new DesignLoadTask().execute();
    }

    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(this, MainHomeActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the home screen as the only activity in a fresh
        // task, so back from there does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // Passing 0 for both animations suppresses the transition when switching to the home
        // screen.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                // The on-screen back button takes the same path as the hardware back key.
                onBackPressed();
                break;
            case R.id.btnInformation:
                Intent webIntent = new Intent(this, WebViewActivity.class);
                webIntent.putExtra("TITLE", "상품안내");
                // The page address is the server base URL plus a fixed product-detail path, and
                // TITLE is passed alongside it for the web view screen.
                webIntent.putExtra("URL", AppUtils.getServerUrl(this) + "//service/menu/main/detail/detail_smarttok.asp");
                startActivity(webIntent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
     * as an inner class the task holds the activity, which is what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    public class DesignLoadTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(SmarttokDesignSelectActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Object doInBackground(Object[] params) {

            int type = stickerType;
            // The code reads products and options immediately after constructing the loader, so
            // the constructor is where the fetched data must already be in place.
            ConfigLoader configLoader = new ConfigLoader(SmarttokDesignSelectActivity.this);
            loadedDesigns = configLoader.products;
            // Takes the first option's index as the draft's maximum count; without options (a failed
            // or empty load) it keeps its value, and onPostExecute reports the failure.
            if (configLoader.options.size() > 0)
                stickerDraft.maxCount = configLoader.options.get(0).index;

            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            // The dialog is dismissed before the result is checked, so it closes on both success
            // and failure.
            progressDialog.dismiss();
            Boolean isNetworkEnable = true;
            if (loadedDesigns == null || loadedDesigns.size() == 0)
                isNetworkEnable = false;

            if (!isNetworkEnable) {
                Toast.makeText(SmarttokDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
            } else
                runOnUiThread(new DesignListUpdater(this));
        }


    }

    // Copies the loaded designs into the displayed list and rebinds the adapter.
    public class DesignListUpdater implements Runnable {

        public final DesignLoadTask loadTask;

        public DesignListUpdater(DesignLoadTask task) {
            loadTask = task;
        }

        @Override
        public void run() {
            final SmarttokDesignSelectActivity activity = SmarttokDesignSelectActivity.this;

            for (int i = 0; i < activity.loadedDesigns.size(); i++) {
                // A new BookData is built for each design, so the rows and the design later put
                // into the draft are separate objects from those in loadedDesigns.
                BookData bookData = new BookData();

                bookData.version = activity.loadedDesigns.get(i).version;
                bookData.thumbnail = activity.loadedDesigns.get(i).thumbnail;
                bookData.pageCount = activity.loadedDesigns.get(i).pageCount;
                bookData.scale = activity.loadedDesigns.get(i).scale;
                bookData.fontFace = activity.loadedDesigns.get(i).fontFace;
                bookData.fontStyle = activity.loadedDesigns.get(i).fontStyle;
                bookData.coverType = activity.loadedDesigns.get(i).coverType;
                bookData.sizeName = activity.loadedDesigns.get(i).sizeName;
                bookData.backgroundFile = activity.loadedDesigns.get(i).backgroundFile;
                bookData.fontColorName = activity.loadedDesigns.get(i).fontColorName;
                bookData.layout = activity.loadedDesigns.get(i).layout;
                bookData.sizeName = activity.loadedDesigns.get(i).sizeName;
                bookData.sizeName = activity.loadedDesigns.get(i).sizeName;

                // Each cover item is copied as a new BookAttribute with its type, name and image;
                // getView reads only the first one's image.
                for (int j = 0; j < activity.loadedDesigns.get(i).coverItems.size(); j++) {
                    BookData.BookAttribute ba = new BookData.BookAttribute();
                    ba.attrType = activity.loadedDesigns.get(i).coverItems.get(j).attrType;
                    ba.attrName = activity.loadedDesigns.get(i).coverItems.get(j).attrName;
                    ba.attrImage = activity.loadedDesigns.get(i).coverItems.get(j).attrImage;

                    bookData.coverItems.add(ba);
                }


                activity.displayedDesigns.add(bookData);
            }

            // The new adapter's items is the same list object as displayedDesigns, so getCount and
            // getView read one list.
            activity.designAdapter = new DesignAdapter();
            activity.designAdapter.items = activity.displayedDesigns;
            activity.designList.setAdapter(activity.designAdapter);
            activity.designAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds one row per displayed design, made of a title, a preview image and a select button
     * laid out relative to the screen width.
     */
    public class DesignAdapter extends BaseAdapter {
        public ArrayList<BookData> items = new ArrayList<>();
        public LayoutInflater inflater;

        public DesignAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return SmarttokDesignSelectActivity.this.displayedDesigns.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused, but every view is looked up and reset on each call, so
            // nothing from the row's previous position carries over.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.item_sticker_tincase_design, null);

            BookData data = items.get(position);

            TextView txtTheme = convertView.findViewById(R.id.txtTitle);
            TextView txtImgCnt = convertView.findViewById(R.id.txtImgCnt);
            final ImageView imgTheme = convertView.findViewById(R.id.imgTheme);
            Button btnTheme = convertView.findViewById(R.id.btnTheme);
            Button btnThemeDetail = convertView.findViewById(R.id.btnThemeDetail);
            LinearLayout marginLeft = convertView.findViewById(R.id.layoutMarginLeftbigprint);
            LinearLayout marginRight = convertView.findViewById(R.id.layoutMarginRightbigprint);
            RelativeLayout layoutBorder = convertView.findViewById(R.id.layoutBorder);

            // The row title is the design's fontFace; the image count, the detail button and the
            // border are always hidden on this screen.
            txtTheme.setText(data.fontFace);
            txtImgCnt.setVisibility(View.GONE);
            btnThemeDetail.setVisibility(View.GONE);
            layoutBorder.setVisibility(View.GONE);

            // If a design has no cover items, a freshly constructed attribute is used in place of
            // the first item, so building the preview path does not fail.
            BookData.BookAttribute attr = new BookData.BookAttribute();
            if (data.coverItems != null && data.coverItems.size() > 0)
                attr = data.coverItems.get(0);
            String src = attr.attrImage;

            // For example, an attrImage of a.png gives the server base followed by
            // //download/smarttok_s1/preview/a.png.
            src = AppUtils.getServerUrl(SmarttokDesignSelectActivity.this) + "//download/smarttok_s1/preview/" + src;


            ImageRequest request = ImageLoader.getInstance().load(src);
            // The bitmap is scaled by imageTransform before it is placed in the view.
            request.transform(imageTransform);
            request.into(imgTheme, new ImageCallback() {
                // A failed load is ignored, so the image view keeps whatever it already showed.
                @Override
                public void onError(Exception ex) {

                }

                @Override
                public void onSuccess() {
                    int height = imgTheme.getDrawable().getIntrinsicHeight();
                    int width = imgTheme.getDrawable().getIntrinsicWidth();

                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    // After a successful load, the view is widened to the screen width minus
                    // PageRenderer.dpToPx of 100, regardless of the bitmap's own size.
                    int newwidth = size.x - PageRenderer.dpToPx(SmarttokDesignSelectActivity.this, 100);

                    ViewGroup.LayoutParams layoutParams = imgTheme.getLayoutParams();
                    layoutParams.width = newwidth;
                    imgTheme.setLayoutParams(layoutParams);
                }
            });

            // The position is stored on the button because the listener reads it back from the tag
            // when the button is tapped.
            btnTheme.setTag(position);
            btnTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int iPosition = (int) v.getTag();

                    BookData data = items.get(iPosition);

                    // Resets the draft to exactly one chosen design: count 1, mode 12, the design
                    // as the only photo, and its fontStyle as the only photo name. This overrides
                    // the maxCount set by the load task.
                    stickerDraft.maxCount = 1;
                    stickerDraft.mode = 12;
                    stickerDraft.photos.clear();
                    stickerDraft.photos.add(data);

                    stickerDraft.photoNames.clear();
                    stickerDraft.photoNames.add(stickerDraft.photos.get(0).fontStyle);

                    Intent actIntent = new Intent(SmarttokDesignSelectActivity.this, StickerDesignUpdateActivity.class);
                    // The draft is passed both as an intent extra, which requires StickerProject
                    // to be Serializable or Parcelable, and through the static currentSticker
                    // field.
                    actIntent.putExtra("Sticker", stickerDraft);
                    StickerDesignUpdateActivity.currentSticker = stickerDraft;
                    startActivity(actIntent);
                    // Finishing here means back from the editor does not return to this list.
                    finish();
                }
            });

            btnTheme.setBackgroundColor(getResources().getColor(R.color.primary_black));

            ViewGroup.LayoutParams btnLayout = btnTheme.getLayoutParams();
            ViewGroup.LayoutParams marginLeftLayout = marginLeft.getLayoutParams();
            ViewGroup.LayoutParams marginRightLayout = marginRight.getLayoutParams();

            // The two margins and the button split the screen width 10/80/10; on a 1080-pixel-wide
            // screen that is 108, 864 and 108 pixels.
            marginLeftLayout.width = (int) (AppUtils.getScreenWidth(SmarttokDesignSelectActivity.this) * 0.1);
            marginRightLayout.width = (int) (AppUtils.getScreenWidth(SmarttokDesignSelectActivity.this) * 0.1);
            btnLayout.width = (int) (AppUtils.getScreenWidth(SmarttokDesignSelectActivity.this) * 0.8);

            marginLeft.setLayoutParams(marginLeftLayout);
            marginRight.setLayoutParams(marginRightLayout);
            btnTheme.setLayoutParams(btnLayout);

            return convertView;
        }
    }


    // Scales a preview to half the usable screen width, keeping its aspect ratio.
    public ImageTransformation imageTransform = new ImageTransformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // If the screen is 1080 pixels wide and dpToPx of 20 returns 60, the usable width is
            // 1020 and desiredWidth is 510. A 400x600 source then gets a ratio of 1.275 and a
            // height of 765.
            float screenWidth = size.x - PageRenderer.dpToPx(SmarttokDesignSelectActivity.this, 20);
            int desiredWidth = (int) (screenWidth / 2);

            float ratio = desiredWidth / (float) source.getWidth();
            int desiredHeight = (int) (source.getHeight() * ratio);

            Bitmap scaledBmp = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, false);
            // createScaledBitmap may return the source itself when the size is unchanged, so the
            // source is recycled only when a new bitmap was created.
            if (scaledBmp != source) source.recycle();
            return scaledBmp;
        }

        @Override
        public String getKey() {
            return "transformation desiredWidth";
        }
    };
}
