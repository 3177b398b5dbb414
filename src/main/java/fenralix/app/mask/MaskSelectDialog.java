/*
 * Shows a two-column grid of mask layouts, each with a thumbnail, and lets the user pick one. The
 * constructor with a context stores the context and the aspect ratio that sizes every cell.
 * onCreate builds a Picasso loader with its own cleared memory cache, loads the layout list
 * through MaskXmlLoader and binds it to MaskAdapter. A tap goes through MaskItemClickListener,
 * which sets selectedFile and confirmed before dismissing, and the dismiss listener reads those
 * two fields.
 */
package fenralix.app.mask;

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
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import fenralix.app.R;

import app.render.AppUtils;
import app.render.PageRenderer;

import mask.MaskCancelListener;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class MaskSelectDialog extends Dialog {
    public LinearLayout categoryLayout;
    public RecyclerView itemList;

    public Context context;
    public float aspectRatio;
    /**
     * Holds the xmlName of the tapped layout; it is meaningful only when confirmed is true.
     */
    public String selectedFile;
    public Picasso imageLoader;

    public ArrayList<MaskInfo.LayoutItem> items = new ArrayList<MaskInfo.LayoutItem>();

    /**
     * Starts false; MaskItemClickListener sets it to true just before dismissing the dialog.
     */
    public boolean confirmed = false;

    /**
     * Binds each MaskInfo.LayoutItem to a cell. It is given the dialog's own items list, so an
     * adapter position is also a valid index into MaskSelectDialog.items.
     */
    public class MaskAdapter extends RecyclerView.Adapter {
        public Context context;
        public ArrayList<MaskInfo.LayoutItem> items;
        public View.OnClickListener clickListener;

        public MaskAdapter(Context context, ArrayList<MaskInfo.LayoutItem> list) {
            this.context = context;
            this.items = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View view = inflater.inflate(R.layout.item_design_change, parent, false);

            return new MaskViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MaskViewHolder maskViewHolder = (MaskViewHolder) holder;
            MaskInfo.LayoutItem layoutItem = items.get(position);

            // Cell width is fixed at 150 dp and height follows aspectRatio. For example, if 150 dp
            // comes to 300 px and aspectRatio is 1.5, the cell is 450 px tall; an aspectRatio of 0
            // gives a zero-height cell.
            LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) maskViewHolder.container.getLayoutParams();
            containerParams.width = AppUtils.dipToPx(MaskSelectDialog.this.context, 150);
            AppUtils.getServerUrl(MaskSelectDialog.this.context);
            containerParams.height = (int) (containerParams.width * aspectRatio);
            maskViewHolder.container.setLayoutParams(containerParams);

            // The thumbnail is fetched by thumbName from the layout download folder and passed
            // through transformation before being shown.
            RequestCreator request = imageLoader.load("https://app.photoprint.example/download/mask_s1/layout/" + layoutItem.thumbName);
            request.transform(transformation);
            request.into(maskViewHolder.thumb, null);

            // MaskItemClickListener reads this position tag to find the tapped item, so it must be
            // set on every bind, since views are reused.
            maskViewHolder.itemView.setTag(position);
            maskViewHolder.itemView.setOnClickListener(clickListener);
        }

        public class MaskViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumb;
            public RelativeLayout container;

            public MaskViewHolder(View itemView) {
                super(itemView);
                thumb = itemView.findViewById(R.id.imageThumb);
                container = itemView.findViewById(R.id.layoutContainer);
            }
        }
    }

    public Transformation transformation;

    public MaskSelectDialog() {
        super(null);

        new ArrayList<>();
        ad.SharedImageLoader.getInstance();

        transformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int desiredWidth = PageRenderer.dpToPx(MaskSelectDialog.this.context, 150);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, desiredWidth, (int) ((float) desiredWidth / source.getWidth() * source.getHeight()), false);
                if (scaledBitmap != source) {
                    source.recycle();
                }
                return scaledBitmap;
            }

            @Override
            public String key() {
                return "transformation desiredWidth";
            }
        };
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_velrovia_design);
        setCanceledOnTouchOutside(true);

        ad.DisplayImageOptions.Builder displayOptionsBuilder = new ad.DisplayImageOptions.Builder();
        displayOptionsBuilder.loadingRes = R.drawable.stub;
        displayOptionsBuilder.emptyRes = R.drawable.no_image_camera;
        displayOptionsBuilder.failRes = R.drawable.no_image_camera;
        displayOptionsBuilder.cacheInMemory = true;
        displayOptionsBuilder.cacheOnDisk = true;
        displayOptionsBuilder.considerExif = true;
        displayOptionsBuilder.resetViewBeforeLoading = true;
        displayOptionsBuilder.build();

        // A fresh LruCache for this context is cleared and given to a new Picasso instance, so
        // this dialog's thumbnails use their own memory cache.
        LruCache memoryCache = new LruCache(context);
        memoryCache.clear();

        Context loaderContext = context;
        // The loader needs a context, which the two-argument constructor sets.
        if (loaderContext == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        Context applicationContext = loaderContext.getApplicationContext();
        OkHttp3Downloader downloader = new OkHttp3Downloader(applicationContext);
        Picasso.RequestTransformer requestTransformer = Picasso.RequestTransformer.IDENTITY;
        imageLoader = new Picasso.Builder(applicationContext).downloader(downloader).memoryCache(memoryCache).requestTransformer(requestTransformer).build();

        categoryLayout = findViewById(R.id.layoutCategory);
        LinearLayout categoryContainer = findViewById(R.id.layoutCategoryContainer);
        itemList = findViewById(R.id.listItem);

        View okButton = findViewById(R.id.btnClose);
        okButton.setOnClickListener(new MaskCancelListener(this));

        TextView title = findViewById(R.id.txtTitle);
        title.setText("레이아웃 변경");

        // The category row is hidden, so the dialog shows a single flat list of layouts.
        categoryLayout.setVisibility(View.GONE);

        // The same list object becomes both items and the adapter's data, which keeps tag
        // positions and items in step.
        items = MaskXmlLoader.loadLayouts(context, false);
        MaskAdapter adapter = new MaskAdapter(context, items);
        adapter.clickListener = new MaskItemClickListener(this);
        RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(context, 2);

        itemList.setLayoutManager(gridLayoutManager);
        itemList.setAdapter(adapter);
    }

    /**
     * Keeps the context, used for sizing, loading and inflating, and the height-to-width ratio
     * applied to every thumbnail cell.
     */
    public MaskSelectDialog(Context context, float aspectRatio) {
        super(context);
        this.context = context;

        this.aspectRatio = aspectRatio;

        new ArrayList<>();
        ad.SharedImageLoader.getInstance();

        transformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // Scales the bitmap to 150 dp wide while keeping its proportions; for example, a
                // 600x400 source with a 300 px target gives 300x200. Picasso requires the source
                // to be recycled when a different bitmap is returned, and the constant key names
                // the cached result.
                int desiredWidth = PageRenderer.dpToPx(MaskSelectDialog.this.context, 150);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, desiredWidth, (int) ((float) desiredWidth / source.getWidth() * source.getHeight()), false);
                if (scaledBitmap != source) {
                    source.recycle();
                }
                return scaledBitmap;
            }

            @Override
            public String key() {
                return "transformation desiredWidth";
            }
        };
    }
}
