/*
 * Shows a list of product designs and turns the chosen one into a Book for the single-page image
 * picker. On resume with no items, a Handler message polls every 100 ms until the display reports
 * a width, then LoadThemesTask fills the shared themes list off the UI thread and the adapter is
 * notified. Each row loads its first cover image through Picasso with the width-fitting
 * transformation. Tapping a row's button stores that entry in selectedTheme and runs
 * SelectThemeTask, which fetches or downloads the config file, builds design and, only if that
 * worked, starts the next screen and finishes this one.
 */
package fenralix.app.elderen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import app.model.Book;
import app.model.BookmarkStore;

import app.galrilio.ui.BookInfo;

import app.render.AppUtils;
import app.render.PageRenderer;

import app.upload.LoadingDialog;

import elderen.EldeRenLoader;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.general.SinglePageSelectImageActivity;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Lists mug cup designs loaded by EldeRenLoader and, once one is picked, downloads its config file,
 * builds a Book from it and hands it to SinglePageSelectImageActivity.
 */
public class EldeRenDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

    public ArrayList<BookInfo> themeItems = new ArrayList<>();
    /**
     * Replaced as a whole by LoadThemesTask on a background thread and read by the adapter, so it
     * may be null or empty after a failed load.
     */
    public ArrayList<BookData> themes = new ArrayList<>();
    /**
     * Set by a row's button right before SelectThemeTask starts; the task reads the attrName of
     * its first cover item.
     */
    public BookData selectedTheme;
    public ThemeListAdapter themeAdapter;
    public ListView listView;

    // Scales theme images to the screen width minus a 20dp margin, keeping the aspect ratio
    public Transformation bitmapTransform = new Transformation() {

        @Override
        public Bitmap transform(Bitmap bitmap) {
            Display display = getWindowManager().getDefaultDisplay();
            int marginPixel = PageRenderer.dpToPx(EldeRenDesignSelectActivity.this, 20.0F);
            int targetWidth = display.getWidth() - marginPixel;
            // For example, on a 1080 px display at density 3 the margin is 60 px, so targetWidth
            // is 1020 and a 500x250 bitmap becomes 1020x510.
            int targetHeight = (int) ((float) targetWidth / bitmap.getWidth() * bitmap.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
            // createScaledBitmap can hand back the input when the size is unchanged, so the input
            // is recycled only when a new bitmap was made; recycling the returned one would break
            // the image.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        }

        @Override
        public String key() {
            // Picasso uses this string in its cache key, so every result of this transformation is
            // cached under the same fixed name whatever the current width.
            return "transformation desiredWidth";
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xbanner_design_select);

        findViewById(R.id.btnBack).setOnClickListener(this);
        ((TextView) findViewById(R.id.txtDetailTitle)).setText("디자인 선택");

        // The shared layout's settings, next and category controls are hidden because this screen
        // uses only the list and the back button.
        findViewById(R.id.btn_setting).setVisibility(View.GONE);
        findViewById(R.id.btnNext).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.categoryLayout)).setVisibility(View.GONE);

        listView = findViewById(R.id.layoutList);
        themeAdapter = new ThemeListAdapter();
        listView.setAdapter(themeAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load is posted only while themeItems is empty.
        if (themeItems.size() == 0) {
            handler.sendEmptyMessage(0);
        }
    }

    // Waits until the window has a width before loading the themes
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getWindowManager().getDefaultDisplay().getWidth() > 0) {
                // Dropping any queued poll before starting the task means one pass starts a single
                // LoadThemesTask.
                handler.removeMessages(0);
                (new LoadThemesTask()).execute();
            } else {
                handler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    public class LoadThemesTask extends AsyncTask<Void, Void, Void> {

        public LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(EldeRenDesignSelectActivity.this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // May yield null or an empty list; onPostExecute treats both as a network failure.
            themes = EldeRenLoader.loadProducts(EldeRenDesignSelectActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the task was cancelled, nothing here runs, including dismissing the loading
            // dialog.
            if (!isCancelled()) {
                loadingDialog.dismiss();
                boolean themesExist = true;
                if (themes == null || themes.size() == 0) {
                    themesExist = false;
                }
                if (!themesExist) {
                    Toast.makeText(EldeRenDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
                } else {
                    // onPostExecute already runs on the UI thread, so runOnUiThread executes the
                    // refresh at once.
                    runOnUiThread(new DataSetChangedRunnable(this));
                }
            }
        }
    }

    public class DataSetChangedRunnable implements Runnable {
        public final LoadThemesTask task;

        public DataSetChangedRunnable(LoadThemesTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            themeAdapter.notifyDataSetChanged();
        }
    }

    public class ThemeListAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        ArrayList<Object> dummy = new ArrayList<Object>();

        public ThemeListAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Guards against themes being null after a failed or unfinished load.
            return themes == null ? 0 : themes.size();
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
            // Rows are reused, so every field below is set on each call to keep a reused row from
            // showing another entry's data.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.xbanner_theme_main_item, null);
            }

            final BookData theme = themes.get(position);

            TextView txtTitle = convertView.findViewById(R.id.txtTitle);
            // The title shows fontFace and the description shows backgroundFile of the entry.
            txtTitle.setText(theme.fontFace);

            TextView txtDesc = convertView.findViewById(R.id.txtImgCnt);
            txtDesc.setText(theme.backgroundFile);
            convertView.findViewById(R.id.theme_delete).setVisibility(View.GONE);
            // Each entry needs at least one cover item; an empty coverItems list throws here.
            final String imageUrl = theme.coverItems.get(0).attrImage;
            RequestCreator request = Picasso.get().load(imageUrl);
            request.transform(bitmapTransform);
            request.into(convertView.findViewById(R.id.imgTheme), null);

            final Button btnTheme = convertView.findViewById(R.id.btnTheme);
            btnTheme.setText("선택하기");
            btnTheme.setVisibility(View.VISIBLE);
            btnTheme.setTextColor(Color.WHITE);
            convertView.findViewById(R.id.layoutDownload).setVisibility(View.GONE);

            // The click handler reads the position back from the tag to pick the entry.
            btnTheme.setTag(position);
            btnTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    selectedTheme = themes.get(position);
                    (new SelectThemeTask()).execute();
                }
            });
            convertView.findViewById(R.id.btnThemeDetail).setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Built by SelectThemeTask; onPostExecute moves on only when it is non-null.
     */
    public Book design;

    public class SelectThemeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null) photoLoader.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Maps the cover item's attrName to a local path, and the file is downloaded only
                // when nothing exists there yet.
                String filePath = EldeRenLoader.fetchConfigFile(selectedTheme.coverItems.get(0).attrName);
                File file = new File(filePath);
                if (!file.exists()) {
                    String downloadUrl = selectedTheme.coverItems.get(0).attrName;
                    AppUtils.downloadFile(downloadUrl, filePath);
                }
                design = new Book(filePath, EldeRenDesignSelectActivity.this);

            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (photoLoader != null) photoLoader.dismiss();
            if (design != null) {
                // Clears the shared bookmarks before the new book is handed on.
                BookmarkStore.bookmarks.clear();
                // Attaches the selected entry to the book as cacheStore before it is put in the
                // intent.
                design.cacheStore = selectedTheme;
                Intent intent = new Intent(EldeRenDesignSelectActivity.this, SinglePageSelectImageActivity.class);
                intent.putExtra("product_name", "eldeRen");
                intent.putExtra("eldeRen", design);
                startActivity(intent);
                EldeRenDesignSelectActivity.this.finish();
            }
        }
    }
}
