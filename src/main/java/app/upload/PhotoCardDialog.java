/*
 * Lists photo card designs in a two-column grid. onCreate reads a local XML config file in the
 * photocard folder and turns each item element into a BookData.BookAttribute, taking attrName from
 * its xml attribute and attrImage from its thumb attribute, all stored in items. The adapter then
 * binds one cell per entry, loading a preview image through a Picasso instance built here and
 * scaling it with bitmapTransform. Each cell's tag holds its position and its clicks go to
 * PhotoCardPickListener, while the close button goes to PhotoCardCloseListener.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import imageloader.DisplayImageOptions;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

public class PhotoCardDialog extends Dialog {

    /**
     * onCreate requires this to be non-null; the no-argument constructor leaves it null.
     */
    public Context context;

    public RecyclerView itemList;
    /**
     * Filled once in onCreate and read by the adapter for its count and for binding; if the config
     * file cannot be read or parsed, it stays empty and the grid shows no cells.
     */
    public ArrayList<BookData.BookAttribute> items = new ArrayList<BookData.BookAttribute>();
    public Picasso requestManager;
    public String pageUrl;
    public boolean hasChanged = false;

    public PhotoCardDialog() {
        super(null);
    }

    public PhotoCardDialog(Context context) {
        super(context);

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_transphotocard_layout);
        setCanceledOnTouchOutside(true);

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.imageResOnLoading = R.drawable.stub;
        optionsBuilder.imageResForEmptyUri = R.drawable.no_image_camera;
        optionsBuilder.imageResOnFail = R.drawable.no_image_camera;
        optionsBuilder.cacheInMemory = true;
        optionsBuilder.cacheOnDisk = true;
        optionsBuilder.considerExifParams = true;
        optionsBuilder.resetViewBeforeLoading = true;
        optionsBuilder.build();

        // start every dialog with an empty memory cache
        LruCache cache = new LruCache(context);
        cache.clear();
        Context baseContext = context;
        if (baseContext == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        Context applicationContext = baseContext.getApplicationContext();
        OkHttp3Downloader downloader = new OkHttp3Downloader(applicationContext);
        Picasso.RequestTransformer transformer = Picasso.RequestTransformer.IDENTITY;
        // Built from the application context with an OkHttp downloader, the freshly cleared cache
        // and the identity request transformer, which passes each request through unchanged; the
        // adapter loads every preview through this instance.
        requestManager = new Picasso.Builder(applicationContext).downloader(downloader).memoryCache(cache).requestTransformer(transformer).build();
        InputStream is = null;
        // Any I/O, parser setup or XML syntax error is printed and swallowed. Because parse fails
        // before anything is added, items is left as it was.
        try {
            is = new FileInputStream(StoragePaths.photocardFolderPath + "config.asp");
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(is);

            NodeList currentList;
            Element currentParent = doc.getDocumentElement();
            currentList = currentParent.getChildNodes();

            // Narrows the list to the children of the first fenralix_product_list element. If there
            // is none, the loop below scans the root's own children instead.
            for (int i = 0; i < currentList.getLength(); i++) {
                if (currentList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    if (currentList.item(i).getNodeName().equals("fenralix_product_list")) {
                        currentList = currentList.item(i).getChildNodes();
                        break;
                    }
                }
            }

            // Walks the product elements of the chosen list and collects each item child, in
            // document order. For example, two product elements with three item children each
            // yield six entries. Non-element nodes, such as whitespace text, are skipped.
            for (int i = 0; i < currentList.getLength(); i++) {
                if (currentList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    if (currentList.item(i).getNodeName().equals("product")) {
                        NodeList currentNodes = currentList.item(i).getChildNodes();
                        for (int j = 0; j < currentNodes.getLength(); j++) {
                            if (currentNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                if (currentNodes.item(j).getNodeName().equals("item")) {
                                    Element elem = (Element) currentNodes.item(j);
                                    BookData.BookAttribute attribute = new BookData.BookAttribute();
                                    // A missing attribute comes back from getAttribute as an empty
                                    // string, so such an entry is still added.
                                    attribute.attrName = elem.getAttribute("xml");
                                    attribute.attrImage = elem.getAttribute("thumb");
                                    items.add(attribute);
                                }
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

        itemList = findViewById(R.id.listItem);

        View closeBtn = findViewById(R.id.btnClose);
        closeBtn.setOnClickListener(new PhotoCardCloseListener(this));


        // The adapter is attached only after items is filled, so its first count already matches
        // the config file; the grid manager lays cells out two per row.
        PhotoCardAdapter adapter = new PhotoCardAdapter(this.context);
        adapter.itemClickListener = new PhotoCardPickListener(this);
        RecyclerView.LayoutManager layoutManager2 = new GridLayoutManager(context, 2);
        itemList.setLayoutManager(layoutManager2);
        itemList.setAdapter(adapter);
    }

    /**
     * Scales each downloaded preview to 150 dp wide and keeps its aspect ratio. Picasso uses key()
     * as part of the cache key, so the string must change whenever the scaling rule changes.
     */
    public Transformation bitmapTransform = new Transformation() {

        @Override
        public String key() {
            return "transformation desiredWidth";
        }

        @Override
        public Bitmap transform(Bitmap source) {

            int desiredWidth = PageRenderer.dpToPx(context, 150.0F);

            int width = source.getWidth();
            int height = source.getHeight();

            int newWidth = desiredWidth;
            // Height follows the width ratio. For example, a 600x900 source at a 300 px target
            // gives 300 / 600 * 900 = 450 px. The float division keeps the fraction until the
            // final cast truncates it.
            int newHeight = (int) ((float) newWidth / width * height);

            Bitmap transformedBitmap = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);

            // flush if not reused
            if (transformedBitmap != source) {
                // Picasso requires a transformation to recycle the source when it returns a
                // different bitmap.
                source.recycle();
            }
            return transformedBitmap;
        }
    };

    /**
     * Binds entries of the enclosing dialog's items list to grid cells. It holds no data of its
     * own, so items must be complete before the grid is shown.
     */
    public class PhotoCardAdapter extends RecyclerView.Adapter {
        public Context context;
        /**
         * Set by onCreate and attached to every bound cell, whose tag holds its position.
         */
        public View.OnClickListener itemClickListener;

        public PhotoCardAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.item_design_change, viewGroup, false);

            return new PhotoCardViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoCardViewHolder viewHolder = (PhotoCardViewHolder) holder;
            BookData.BookAttribute item = items.get(position);

            LinearLayout.LayoutParams containerLayoutParams = (LinearLayout.LayoutParams) viewHolder.container.getLayoutParams();
            // Every cell is 150 dp wide and 252/167 as tall. For example, a 300 px width gives 300
            // * 252 / 167 = 452 px after integer division.
            containerLayoutParams.width = AppUtils.dipToPx(PhotoCardDialog.this.context, 150.0F);
            containerLayoutParams.height = containerLayoutParams.width * 252 / 167;
            viewHolder.container.setLayoutParams(containerLayoutParams);

            // The request URL joins a fixed host, the base_app_folder string resource, the preview
            // directory and the entry's attrImage.
            RequestCreator request = requestManager.load("https://app100.photobook.example/" + PhotoCardDialog.this.context.getResources().getString(R.string.base_app_folder) + "/download/photocard_s2/preview/" + item.attrImage);
            request.transform(bitmapTransform);
            request.into(viewHolder.thumbView, null);

            viewHolder.borderView.setImageResource(R.drawable.transparent_border);

            // The tag carries the adapter position, so the one shared click listener can tell
            // which cell was tapped.
            viewHolder.itemView.setTag(position);
            viewHolder.itemView.setOnClickListener(itemClickListener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the container, thumbnail and border views found by id in item_design_change, so
         * binding does not repeat the lookups.
         */
        public class PhotoCardViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout container;
            public ImageView thumbView;
            public ImageView borderView;

            public PhotoCardViewHolder(View itemView) {
                super(itemView);

                this.container = itemView.findViewById(R.id.layoutContainer);
                this.thumbView = itemView.findViewById(R.id.imageThumb);
                this.borderView = itemView.findViewById(R.id.imageBorder);
            }
        }
    }

}
