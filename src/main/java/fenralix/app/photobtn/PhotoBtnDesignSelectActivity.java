/*
 * Lets the user pick a photo-button design grouped by category. On the first resume a handler
 * waits for the display to report a width, then LoadCategoriesTask loads the designs and parses
 * the category XML off the UI thread, grouping designs per category into designsByCategory, whose
 * indexes line up with categories. When both lists are non-empty, CategoryListUpdater builds the
 * category row, and ThemeListAdapter fills the list below from the group at selectedCategory.
 * Choosing a design passes it to the option screen and closes this one.
 */
package fenralix.app.photobtn;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import design.DesignUtil;
import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.galrilio.ui.BookInfo;
import app.upload.LoadingDialog;

public class PhotoBtnDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener{


    public ListView listView;
    public LinearLayout categoryLayout;
    public ThemeListAdapter adapter;
    /**
     * Index into both categories and designsByCategory; it starts from the selected_category
     * extra, default 0, and CategoryClickListener changes it.
     */
    public int selectedCategory = 0;
    public ArrayList<BookData> designs = new ArrayList<BookData>();
    public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
    /**
     * One list per category, in the same order as categories; it is filled in the background task
     * and read by ThemeListAdapter.
     */
    public ArrayList<ArrayList<BookData>> designsByCategory = new ArrayList<ArrayList<BookData>>();
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnBack:
                onBackPressed();
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_btn_design_select);
        Intent intent = getIntent();
        this.selectedCategory = intent.getIntExtra("selected_category",0);

        this.categoryLayout = findViewById(R.id.layoutCategory);
        this.listView = findViewById(R.id.layoutList);
        this.adapter = new ThemeListAdapter();
        this.listView.setAdapter(adapter);

        findViewById(R.id.btnBack)
                .setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading runs only while no categories are held, so returning to this screen after a
        // successful load does not fetch again.
        if (this.categories.size() == 0) {
            handler.sendEmptyMessage(0);
        }
    }
    // Waits until the display has a width before loading the categories
    public Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            Display display = getWindowManager().getDefaultDisplay();

            // Until the window reports a width the message is re-posted every 100 ms; the first
            // positive width removes any pending retries and starts a single load.
            // imageTransformation sizes images from this width.
            if(display.getWidth() > 0)
            {
                handler.removeMessages(0);
                new LoadCategoriesTask().execute();
            }
            else
            {
                handler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };
    public class LoadCategoriesTask extends AsyncTask<Void, Void, Void> {

        public LoadingDialog progressDialog;

        PhotoBtnDesignSelectActivity getActivity() {
            return PhotoBtnDesignSelectActivity.this;
        }

        @Override
        public Void doInBackground(Void... arg0) {

            // Designs come from DesignUtil first; designsByCategory is cleared so a repeated load
            // does not append a second set of groups.
            designs = DesignUtil.loadDesigns(PhotoBtnDesignSelectActivity.this);
            designsByCategory.clear();

            AppUtils.getServerUrl(PhotoBtnDesignSelectActivity.this);
            ArrayList<BookInfo> list = new ArrayList<BookInfo>();
            InputStream stream = null;
            try {
                stream = AppUtils.openStream("https://app100.printshop.example//download/photobtn_s1/category_s1.xml");
                if (stream != null) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setExpandEntityReferences(false);
                    NodeList rootNodes = factory.newDocumentBuilder().parse(stream)
                            .getDocumentElement().getChildNodes();
                    // Only element children named category_list are walked, and inside them only
                    // category elements; text and other nodes between them are skipped.
                    for (int i = 0; i < rootNodes.getLength(); i++) {
                        if (rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE
                                && rootNodes.item(i).getNodeName().equals("category_list")) {
                            NodeList categoryNodes = rootNodes.item(i).getChildNodes();
                            for (int j = 0; j < categoryNodes.getLength(); j++) {
                                if (categoryNodes.item(j).getNodeType() == Node.ELEMENT_NODE
                                        && categoryNodes.item(j).getNodeName().equals("category")) {
                                    BookInfo category = new BookInfo();
                                    NodeList fieldNodes = categoryNodes.item(j).getChildNodes();
                                    // Each known child element fills one BookInfo field: type goes
                                    // to colorName, size to fontName (later matched against design
                                    // thumbnails), name to title, btn_on to author and btn_out to
                                    // subtitle; unknown elements are ignored.
                                    for (int k = 0; k < fieldNodes.getLength(); k++) {
                                        Node node = fieldNodes.item(k);
                                        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("type")) {
                                            category.colorName = node.getTextContent();
                                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("size")) {
                                            category.fontName = node.getTextContent();
                                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name")) {
                                            category.title = node.getTextContent();
                                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("sort")) {
                                            // the sort value is parsed but not kept
                                            Integer.parseInt(node.getTextContent());
                                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("btn_on")) {
                                            category.author = node.getTextContent();
                                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("btn_out")) {
                                            category.subtitle = node.getTextContent();
                                        }
                                    }
                                    list.add(category);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            // A caught failure leaves list empty, because the whole document is parsed before any
            // category is added; the stream is still closed here in that case.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            categories = list;

            // A design joins a category when its thumbnail equals the category's size text, and it
            // takes the category name in fontColorName. For example, with categories sized S and
            // L, a design whose thumbnail is L lands only in the second list. A design matching no
            // category appears in no list, and one matching two is in both lists and keeps the
            // later name.
            for (BookInfo category: categories ) {
                ArrayList<BookData> designList = new ArrayList<BookData>();

                for (BookData design : designs) {
                    if (category.fontName.equals(design.thumbnail)) {
                        design.fontColorName = category.title;
                        designList.add(design);
                    }
                }
                designsByCategory.add(designList);
            }

            return null;
        }


        @Override
        public void onPostExecute(Void result) {

            // A cancelled task leaves the dialog alone; otherwise the dialog shown in onPreExecute
            // is dismissed before the results are checked.
            if (!(this.isCancelled())) {
                this.progressDialog.dismiss();
                Boolean valid = true;
                // A null or empty result in either list means nothing can be shown, so the user
                // gets a network warning toast and the row is not built.
                if (designs == null || designs.size() == 0) {
                    valid = false;
                };
                if (categories == null || categories.size() == 0) {
                    valid = false;
                };

                if (valid == false) {
                    Toast.makeText(PhotoBtnDesignSelectActivity.this,
                            "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.",
                            Toast.LENGTH_SHORT).show();

                } else {
                    runOnUiThread(new CategoryListUpdater(this));
                }
            }
        }

        @Override
        public void onPreExecute() {
            this.progressDialog = new LoadingDialog(
                    PhotoBtnDesignSelectActivity.this);
            // The user cannot dismiss the loading dialog, so the screen stays blocked until
            // onPostExecute dismisses it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    /**
     * Scales each design image to the display width minus 20 dp while keeping its aspect ratio.
     * For example, on a 1080 px wide display where 20 dp is 60 px, a 500x750 image becomes
     * 1020x1530. The input bitmap is recycled only when a new one was created, and key returns a
     * fixed string that identifies this transformation.
     */
    public ImageTransformation imageTransformation = new ImageTransformation(){

        @Override
        public Bitmap transform(Bitmap binput) {
            int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(PhotoBtnDesignSelectActivity.this, 20.0F);
            Bitmap output = Bitmap.createScaledBitmap(binput, desiredWidth, (int)((float)desiredWidth / (float)binput.getWidth() * (float)binput.getHeight()), false);
            if (output != binput) {
                binput.recycle();
            }
            return output;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }

    };

    /**
     * Lists the designs of the selected category. Its designs field is re-pointed at
     * designsByCategory.get(selectedCategory) on each count and row request, so notifying the
     * adapter after selectedCategory changes is enough to show the new group.
     */
    public class ThemeListAdapter extends BaseAdapter {

        public ArrayList<BookData> designs = new ArrayList<BookData>();

        public LayoutInflater inflater;

        public ThemeListAdapter() {
            super();
            this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {

            // Before loading finishes, designsByCategory is empty and the field keeps its initial
            // empty list, which gives a count of 0.
            if (designsByCategory.size() != 0) {
                this.designs = designsByCategory.get(selectedCategory);
            }

            return this.designs.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int arg0, View convertView, ViewGroup parent) {

            if(convertView == null){
                convertView = this.inflater.inflate(R.layout.photobtn_theme_main_item,null);
            }

            this.designs = designsByCategory.get(selectedCategory);
            BookData design = this.designs.get(arg0);
            TextView txtTitle = convertView.findViewById(R.id.txtTitle);
            txtTitle.setText(design.fontFace);

            convertView.findViewById(R.id.txtImgCnt).setVisibility(View.GONE);
            convertView.findViewById(R.id.theme_delete).setVisibility(View.GONE);

            // The first cover item's attrImage is the preview URL; it is loaded through
            // imageTransformation so it fills the row width.
            String url = design.coverItems.get(0).attrImage;

            ImageLoader loader = ImageLoader.get();
            ImageRequest request = loader.load(url);
            request.transform(imageTransformation);

            ImageView frontImg = convertView.findViewById(R.id.imgTheme);
            request.into(frontImg, null);

            final Button btnDesign = convertView.findViewById(R.id.btnTheme);
            btnDesign.setText("선택하기");
            btnDesign.setVisibility(View.VISIBLE);
            btnDesign.setTextColor(Color.WHITE);
            convertView.findViewById(R.id.layoutDownload).setVisibility(View.GONE);

            // The row position is stored on the button because a recycled row's button can serve
            // another position; the click handler reads the tag back to pick the design.
            btnDesign.setTag(Integer.valueOf(arg0));
            btnDesign.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    int idx = ((Integer)arg0.getTag()).intValue();
                    // The lookup uses the adapter's current designs list, which is the group of
                    // the selected category; the chosen design is sent as the designInfo extra and
                    // this screen is finished.
                    BookData design = ThemeListAdapter.this.designs.get(idx);
                    Intent intent = new Intent(PhotoBtnDesignSelectActivity.this, PhotoBtnOptionSelectActivity.class);
                    intent.putExtra("designInfo", design);
                    startActivity(intent);
                    finish();
                }

            });

            View detailBtn = convertView.findViewById(R.id.btnThemeDetail);
            detailBtn.setVisibility(View.GONE);
            return convertView;
        }

    }
}
