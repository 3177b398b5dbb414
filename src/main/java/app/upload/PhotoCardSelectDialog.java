/*
 * Dialog that reads a product list from config.asp in the transparent-photocard folder and shows
 * each product's thumbnail in a two-column grid. onCreate first fills products from the XML, then
 * builds a PhotoCardAdapter that reads that same list by position. Each cell is tagged with its
 * position, and all cells share one ItemSelectListener bound to this dialog. I/O or parse failures
 * are printed and leave the list empty, giving an empty grid. The context field is needed by the
 * adapter and layout manager; only the Context constructor sets it.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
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
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.render.AppUtils;
import app.render.StoragePaths;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

public class PhotoCardSelectDialog extends Dialog {

	/**
	 * Filled in onCreate before the adapter is attached; grid cell order is list order.
	 */
	public ArrayList<BookData.BookAttribute> products = new ArrayList<>();
	public RecyclerView listView;
	public boolean initialized = false;
	public Context context;
	public String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_transphotocard_layout);
		setCanceledOnTouchOutside(true);

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(StoragePaths.transPhotocardFolderPath + "config.asp");

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document dom = docBuilder.parse(fin);
			NodeList nodeList1 = dom.getDocumentElement().getChildNodes();

			// Narrows nodeList1 to the children of the first fenralix_product_list element; if none
			// exists the loop below scans the root's own children instead.
			for (int i = 0; i < nodeList1.getLength(); i++)
				if (nodeList1.item(i).getNodeType() == Node.ELEMENT_NODE)
					if (nodeList1.item(i).getNodeName().equals("fenralix_product_list")) {
						nodeList1 = nodeList1.item(i).getChildNodes();
						break;
					}

			// Each product element may hold several item children, and every item becomes one
			// BookAttribute. Its xml attribute becomes attrName and its thumb attribute becomes
			// attrImage. Items from all product elements go into one flat list in document order.
			for (int i = 0; i < nodeList1.getLength(); i++)
				if (nodeList1.item(i).getNodeType() == Node.ELEMENT_NODE)
					if (nodeList1.item(i).getNodeName().equals("product")) {
						NodeList items = nodeList1.item(i).getChildNodes();
						for (int j = 0; j < items.getLength(); j++) {
							Node node = items.item(j);
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								if (node.getNodeName().equals("item")) {
									Element e = (Element) items.item(j);
									BookData.BookAttribute product = new BookData.BookAttribute();
									product.attrName = e.getAttribute("xml");
									product.attrImage = e.getAttribute("thumb");

									products.add(product);
								}
							}
						}
					}

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		listView = findViewById(R.id.listItem);
		// The close button's handler is bound to this dialog.
		findViewById(R.id.btnClose).setOnClickListener(new CloseDialogListener(this));

		PhotoCardAdapter adapter = new PhotoCardAdapter(context);
		// One listener instance serves every cell; onBindViewHolder tags each cell with its list
		// position.
		adapter.itemClickListener = new ItemSelectListener(this);

		// The grid has two columns.
		listView.setLayoutManager(new GridLayoutManager(context, 2));
		listView.setAdapter(adapter);
	}

	/**
	 * Inner class, so it reads the outer dialog's products list directly rather than a copy;
	 * products must be filled before it is attached.
	 */
	public class PhotoCardAdapter extends RecyclerView.Adapter {
		public Context context;
		public View.OnClickListener itemClickListener;

		public class PhotoCardViewHolder extends RecyclerView.ViewHolder {
			public ImageView thumb;
			public ImageView border;
			public RelativeLayout container;

			public PhotoCardViewHolder(View itemView) {
				super(itemView);
				container = itemView.findViewById(R.id.layoutContainer);
				thumb = itemView.findViewById(R.id.imageThumb);
				border = itemView.findViewById(R.id.imageBorder);
			}
		}

		public PhotoCardAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each cell inflates item_design_change, which has the container, thumbnail and border
			// views found below.
			return new PhotoCardViewHolder(LayoutInflater.from(context).inflate(R.layout.item_design_change, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoCardViewHolder viewHolder = (PhotoCardViewHolder) holder;
			BookData.BookAttribute product = products.get(position);

			// card keeps a 167:252 width-to-height ratio
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.container.getLayoutParams();
			layoutParams.width = AppUtils.dipToPx(PhotoCardSelectDialog.this.context, 150.0f);
			// The height keeps a 167:252 ratio. For example, a width of 450 px gives 450*252/167 =
			// 679, with integer division dropping the remainder.
			layoutParams.height = layoutParams.width * 252 / 167;
			viewHolder.container.setLayoutParams(layoutParams);

			// Decodes the thumbnail from the preview folder each time a cell is bound; 512 is the
			// size argument to AppUtils.loadBitmap.
			viewHolder.thumb.setImageBitmap(AppUtils.loadBitmap(StoragePaths.transPreviewPath + product.attrImage, 512));
			viewHolder.border.setImageResource(R.drawable.transparent_border);

			// The position tag is what lets the shared click listener tell cells apart.
			viewHolder.itemView.setTag(position);
			viewHolder.itemView.setOnClickListener(itemClickListener);
		}

		@Override
		public int getItemCount() {
			return products.size();
		}
	}

	public PhotoCardSelectDialog() {
		super(null);
	}

	public PhotoCardSelectDialog(Context context) {
		super(context);
		this.context = context;
	}
}
