/*
 * Dialog that lets the user pick a long-sticker product from a two-column grid of preview
 * thumbnails. onCreate builds a Picasso loader and parses the local config.asp, which
 * ProductConfigLoader downloads, into products. It then wires up ProductAdapter and the click
 * listeners. Tapping a cell runs ProductSelectListener, which writes selectedXml and
 * selectedContent and sets confirmed; the close button runs DialogDismissListener, which clears
 * confirmed. Both dismiss the dialog, so these fields describe the outcome once it is gone.
 */
package app.sticker.ui;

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

import androidx.fragment.app.UrlAndDownload;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class TransPhotoCardDialog extends Dialog {
	public Context context;
	public Picasso                   imageLoader;
	public RecyclerView recyclerView;
	/**
	 * Replaced with a new list for every child of the product list, so each product keeps its own.
	 * Afterwards it holds the last list created, which is empty unless the last child was a
	 * product.
	 */
	public ArrayList<BookData.BookAttribute> stickerItems = new ArrayList();
	/**
	 * False by default. It is set true only by a product tap and reset to false by the close
	 * button.
	 */
	public boolean confirmed = false;

	/**
	 * Filled once in onCreate from the local file. Its order is the grid order and matches the
	 * position stored in each cell's tag.
	 */
	public ArrayList<BookData> products = new ArrayList();
	/**
	 * The xml attribute of the chosen product's first item, written by ProductSelectListener.
	 */
	public String selectedXml;
	/**
	 * The chosen product's book_content text, the value ProjectState compares with each product's
	 * fontStyle.
	 */
	public String selectedContent;

	// Scales a thumbnail to 100dp wide, keeping its aspect ratio
	public Transformation               resizeTransform = new Transformation() {
		// Target width is 100dp in pixels, and the height keeps the source ratio: at density 2 the
		// width is 200px, so a 400x1000 source becomes 200x500. createScaledBitmap can return the
		// source itself when the size already matches, so the source is recycled only when a
		// different bitmap came back.
		@Override
		public Bitmap transform(Bitmap source) {
			int width = PageRenderer.dpToPx(TransPhotoCardDialog.this.context, 100.0F);
			Bitmap scaled = Bitmap.createScaledBitmap(source, width,
					(int) ((float) width / source.getWidth() * source.getHeight()), false);

			if (scaled != source) {
				source.recycle();
			}

			return scaled;
		}

		// Picasso uses this key to tell transformed results apart in its cache, so the key must
		// change if the resize rule changes.
		@Override
		public String key() {
			return "transformation desiredWidth";
		}
	};

	/**
	 * Leaves context unset, and onCreate rejects a null context with IllegalArgumentException.
	 */
	public TransPhotoCardDialog() {
		super((Context)null);
	}

	public TransPhotoCardDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Order matters: the no-title feature must be requested before setContentView, and views are
	 * looked up only after the layout is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(R.layout.dlg_transphotocard_layout);
		this.setCanceledOnTouchOutside(true);
		ad.DisplayImageOptions.Builder displayOptions = new ad.DisplayImageOptions.Builder();
		displayOptions.loadingRes = R.drawable.stub;
		displayOptions.emptyRes = R.drawable.no_image_camera;
		displayOptions.failRes = R.drawable.no_image_camera;
		displayOptions.cacheInMemory = true;
		displayOptions.cacheOnDisk = true;
		displayOptions.considerExif = true;
		displayOptions.resetViewBeforeLoading = true;
		displayOptions.build();
		// A fresh memory cache and Picasso instance are made per dialog, so thumbnails cached here
		// are not shared with other dialogs.
		LruCache memoryCache = new LruCache(this.context);
		memoryCache.clear();
		Context appContext = this.context;
		if (appContext == null) {
			throw new IllegalArgumentException("Context must not be null.");
		} else {
			appContext = appContext.getApplicationContext();
			OkHttp3Downloader downloader = new OkHttp3Downloader(appContext);
			Picasso.RequestTransformer transformer = Picasso.RequestTransformer.IDENTITY;
			this.imageLoader = new Picasso.Builder(appContext).downloader(downloader).memoryCache(memoryCache).requestTransformer(transformer).build();

			try {
				// Reads only the local copy. If ProductConfigLoader has not downloaded it yet, the
				// FileNotFoundException is logged and the grid shows no products.
				FileInputStream isStream = new FileInputStream(StoragePaths.longStickerFolderPath + "config.asp");
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(isStream);
				NodeList rootNodes = document.getDocumentElement().getChildNodes();
				int j;

				for(int i = 0; i < rootNodes.getLength(); ++i) {
					if (rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
						// Only fenralix_product_list is read here and option lists are skipped;
						// the tag-to-field mapping matches ProductConfigLoader's constructor.
						if (rootNodes.item(i).getNodeName().equals("fenralix_product_list")) {
							NodeList productNodes = rootNodes.item(i).getChildNodes();

							for(j = 0; j < productNodes.getLength(); ++j) {
								this.stickerItems = new ArrayList();
								this.stickerItems.clear();
								ArrayList<BookData.NameValue> nameValues = new ArrayList();
								nameValues.clear();
								if (productNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
									if (productNodes.item(j).getNodeName().equals("product")) {
										NodeList fieldNodes = productNodes.item(j).getChildNodes();
										BookData product = new BookData();

										for(int k = 0; k < fieldNodes.getLength(); ++k) {
											BookData.BookAttribute attribute;
											if (fieldNodes.item(k).getNodeType() == Node.ELEMENT_NODE && fieldNodes.item(k).getNodeName().equals("book_type")) {
												product.version = fieldNodes.item(k).getTextContent();
											} else if (fieldNodes.item(k).getNodeType() == Node.ELEMENT_NODE && fieldNodes.item(k).getNodeName().equals("book_size")) {
												product.thumbnail = fieldNodes.item(k).getTextContent();
											} else if (fieldNodes.item(k).getNodeType() == Node.ELEMENT_NODE && fieldNodes.item(k).getNodeName().equals("version")) {
												// A non-numeric version or size throws
												// NumberFormatException. None of the catches below
												// handle it, so it escapes onCreate.
												product.pageCount = Integer.parseInt(fieldNodes.item(k).getTextContent());
											} else if (fieldNodes.item(k).getNodeType() == Node.ELEMENT_NODE && fieldNodes.item(k).getNodeName().equals("size")) {
												product.scale = Float.parseFloat(fieldNodes.item(k).getTextContent());
											} else if (fieldNodes.item(k).getNodeType() == Node.ELEMENT_NODE && fieldNodes.item(k).getNodeName().equals("name")) {
												product.fontFace = fieldNodes.item(k).getTextContent();
											} else if (fieldNodes.item(k).getNodeType() == Node.ELEMENT_NODE && fieldNodes.item(k).getNodeName().equals("book_content")) {
												product.fontStyle = fieldNodes.item(k).getTextContent();
											} else if (fieldNodes.item(k).getNodeType() == Node.ELEMENT_NODE && fieldNodes.item(k).getNodeName().equals("origin_price")) {
												product.coverType = fieldNodes.item(k).getTextContent();
											} else if (fieldNodes.item(k).getNodeType() == Node.ELEMENT_NODE && fieldNodes.item(k).getNodeName().equals("sale_price")) {
												product.sizeName = fieldNodes.item(k).getTextContent();
											} else if (fieldNodes.item(k).getNodeType() == Node.ELEMENT_NODE && fieldNodes.item(k).getNodeName().equals("need_img")) {
												product.backgroundFile = fieldNodes.item(k).getTextContent();
											} else if (fieldNodes.item(k).getNodeType() == Node.ELEMENT_NODE && fieldNodes.item(k).getNodeName().equals("code")) {
												product.fontColorName = fieldNodes.item(k).getTextContent();
											} else if (fieldNodes.item(k).getNodeType() == Node.ELEMENT_NODE && fieldNodes.item(k).getNodeName().equals("item")) {
												attribute = new BookData.BookAttribute();
												Element element = (Element)fieldNodes.item(k);
												attribute.attrType = element.getAttribute("type");
												attribute.attrName = element.getAttribute("xml");
												attribute.attrImage = element.getAttribute("thumb");
												this.stickerItems.add(attribute);
											}
										}

										// Each product needs at least one item, because
										// ProductAdapter and ProductSelectListener both read
										// coverItems.get(0).
										product.coverItems = this.stickerItems;
										product.nameValues = nameValues;
										this.products.add(product);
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

			// Reached even after a logged parse failure, so the dialog still opens, possibly with
			// an empty grid.
			this.recyclerView = this.findViewById(R.id.listItem);
			this.findViewById(R.id.btnClose).setOnClickListener(new DialogDismissListener(this));
			TransPhotoCardDialog.ProductAdapter adapter = new TransPhotoCardDialog.ProductAdapter(this.context);
			adapter.itemClickListener = new ProductSelectListener(this);
			this.recyclerView.setLayoutManager(new GridLayoutManager(this.context, 2));
			this.recyclerView.setAdapter(adapter);
		}
	}

	public class ProductAdapter extends RecyclerView.Adapter {
		public View.OnClickListener itemClickListener;
		public Context context;

		public ProductAdapter(Context context) {
			this.context = context;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ProductViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_design_change_longsticker, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			ProductViewHolder holder = (ProductViewHolder)viewHolder;
			// The first item's thumb attribute names the preview image shown in this cell.
			BookData.BookAttribute cover = TransPhotoCardDialog.this.products.get(position).coverItems.get(0);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.container.getLayoutParams();
			int width = AppUtils.dipToPx(TransPhotoCardDialog.this.context, 100.0F);
			params.width = width;
			// Cells are 100dp wide with a 160:55 height ratio. With a 200px width, the height is
			// 200*160/55 = 581 after integer division.
			params.height = width * 160 / 55;
			holder.container.setLayoutParams(params);
			Picasso loader = TransPhotoCardDialog.this.imageLoader;
			StringBuilder url = new StringBuilder();
			// The URL is the preview folder path built by appendTwo from the two parts, followed
			// by the thumb file name.
			UrlAndDownload.appendTwo(TransPhotoCardDialog.this.context, url, "https://files.server.example/", "/download/longsticker_s1/preview/");
			url.append(cover.attrImage);
			RequestCreator request = loader.load(url.toString());
			request.transform(TransPhotoCardDialog.this.resizeTransform);
			request.into(holder.imageThumb, null);
			// ProductSelectListener reads this position tag to find the product. Because views are
			// recycled, the tag must be set on every bind.
			holder.itemView.setTag(position);
			holder.itemView.setOnClickListener(this.itemClickListener);
		}

		@Override
		public int getItemCount() {
			// The count comes straight from products, which is complete before the adapter is
			// attached in onCreate.
			return TransPhotoCardDialog.this.products.size();
		}

		/**
		 * Holds the cell's sizing container and thumbnail view, looked up once per inflated cell.
		 */
		public class ProductViewHolder extends RecyclerView.ViewHolder {
			public RelativeLayout container;
			public ImageView imageThumb;

			public ProductViewHolder(View view) {
				super(view);
				container = view.findViewById(R.id.layoutContainer);
				imageThumb = view.findViewById(R.id.imageThumb);
				ImageView imageBorder = view.findViewById(R.id.imageBorder);
			}
		}
	}
}
