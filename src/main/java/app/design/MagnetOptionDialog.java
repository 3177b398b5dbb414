/*
 * A dialog for choosing a magnet product's size. It shows the current size and its two prices, and
 * lets the user pick another size through SizeDialog, which swaps in the book with the same
 * content in that size. On apply it downloads the chosen layout XML in an AsyncTask and writes the
 * selected book back into the product. Callers must set product, books and sizeOptions before
 * showing it, since onCreate reads all three, and saved tells them whether apply finished.
 */
package app.design;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndPrefixNames;

import app.catalog2.SizeDialog;
import util.PathUtil;
import app.galrilio.ui.BookInfo;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.sticker.StickerProject;

public class MagnetOptionDialog extends Dialog implements
		android.view.View.OnClickListener {

	public boolean saved = false;
	public StickerProject product;
	public ArrayList<BookData> books = new ArrayList<BookData>();
	public ArrayList<BookInfo> sizeOptions = new ArrayList<BookInfo>();

	public BookData selectedBook;
	public Context context;
	public int selectedSizeIndex = 0;
	public String[] sizeLabels;

	public MagnetOptionDialog() {
		super(null);
	}

	public MagnetOptionDialog(Context _context) {
		super(_context);
		this.context = _context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_magnet_option);

		// product must have at least one photo; the first one is the starting selection.
		selectedBook = product.photos.get(0);
		this.sizeLabels = new String[this.sizeOptions.size()];

		// Builds a label such as "10cm" for each size and picks the index whose id equals the
		// current book's fontColorName. With no match the index stays 0, and with several matches
		// the last one wins.
		for (int i = 0; i < this.sizeOptions.size(); ++i) {
			sizeLabels[i] = CartAndText.append(new StringBuilder(), this.sizeOptions.get(i).id, "cm");
			if (selectedBook.fontColorName
					.equals(this.sizeOptions.get(i).id)) {
				this.selectedSizeIndex = i;
			}
		}

		setCanceledOnTouchOutside(true);

		findViewById(R.id.btnClose).setOnClickListener(this);
		findViewById(R.id.btnApply).setOnClickListener(this);
		findViewById(R.id.btnSize).setOnClickListener(this);

		updatePriceLabels();
	}

	/**
	 * Finds the size option whose id equals selectedBook.fontColorName, the last match winning.
	 * pageHeight is shown as the selling price and bindingType as the discount price, so "12000"
	 * displays as "12,000원". Integer.valueOf throws on non-numeric text. With no match the price
	 * texts are left as they were, but the strike-through is still applied.
	 */
	public final void updatePriceLabels() {
		// UI 초기값 설정
		((TextView) (findViewById(R.id.txtSize)))
				.setText(selectedBook.fontColorName + "cm");

		DecimalFormat df = new DecimalFormat("#,##0");
		BookInfo sizeBookInfo = null;
		for (BookInfo bookInfo : this.sizeOptions) {
			if (bookInfo.id.equals(selectedBook.fontColorName)) {
				sizeBookInfo = bookInfo;
			}
		}

		if (sizeBookInfo != null) {
			((TextView) findViewById(R.id.txtSellingPrice))
					.setText(df.format(Integer.valueOf(sizeBookInfo.pageHeight)) + "원");
			((TextView) findViewById(R.id.txtDiscountPrice))
					.setText(df.format(Integer.valueOf(sizeBookInfo.bindingType)) + "원");
		}
		TextView textOriginalPrice = findViewById(R.id.txtSellingPrice);
		// OR-ing the flag keeps the other paint flags, and repeated calls leave it set.
		textOriginalPrice.setPaintFlags(textOriginalPrice.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnApply) {

			// The dialog stays open here; onPostExecute dismisses it once the download finishes.
			new DownloadLayoutTask().execute();

		} else if (id == R.id.btnClose) {
			saved = false;
			dismiss();
		} else if (id == R.id.btnSize) {
			final SizeDialog dlg = new SizeDialog(context, this.sizeLabels,
					this.selectedSizeIndex);
			dlg.title = "사이즈 선택";
			dlg.show();
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					SizeDialog dlg = (SizeDialog) dialog;
					if (!dlg.confirmed) {
						return;
					}

					// selected size index
					if (selectedSizeIndex == dlg.selectedIndex) {
						return; // no change
					}
					selectedSizeIndex = dlg.selectedIndex;

					// update
					BookInfo bookInfo = sizeOptions.get(selectedSizeIndex);
					// Takes the first book whose caret-separated thumbnail list contains the new
					// size id and whose fontStyle equals the current one; for example, thumbnail
					// "10^15" matches size "15". If none matches, selectedBook stays the same
					// although selectedSizeIndex has already changed.
					for (BookData book : books) {
						String token[] = book.thumbnail.split("\\^");
						Boolean state = false;
						for (String sizeName : token) {
							if (sizeName.equals(bookInfo.id)) { // selected
								// size
								state = true;
							}
						}
						if (state && book.fontStyle.equals(selectedBook.fontStyle)) {
							selectedBook = book;
							// Stamping the size id into the book lets updatePriceLabels find the
							// matching option and price.
							book.fontColorName = bookInfo.id;
							break; // 하나 찾았으니 여기까지
						}
					}
					updatePriceLabels();
				}
			});
		}
	}

	public class DownloadLayoutTask extends AsyncTask<Void, Void, Void> {
		public LoadingDialog progressDialog = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Dismisses a progress dialog left from an earlier run of this same task instance
			// before showing a new one.
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
			this.progressDialog = new LoadingDialog(context);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... unusedParams) {
			StringBuilder sb;
			String svPath = StoragePaths.magnetXmlPath;
			PageRenderer.ensureDirectory(svPath);
			// The file name comes from the first cover item, so selectedBook.coverItems must not
			// be empty.
			String fileName = selectedBook.coverItems.get(0).attrName;
			File xmlFile = new File(PathUtil.join(svPath, fileName));
			if (fileName != null) {
				// For a non-empty name the first test is already true, so the download runs even
				// when the file exists; the existence check is reached only for an empty name.
				if (fileName.isEmpty() == false || !xmlFile.exists()) {

					sb = new StringBuilder();
					DownloadAndMeasure.download(svPath, fileName, UrlAndPrefixNames.appendUrl(context, sb,
							"https://app.printshop.example/", "/download/magnet_s1/xml/", fileName));
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An IllegalArgumentException from dismiss is ignored, so the result is still written
			// back below.
			if (this.progressDialog != null && this.progressDialog.isShowing()) {
				try {
					this.progressDialog.dismiss();
					this.progressDialog = null;
				} catch (IllegalArgumentException ignored) {
				}
			}
			// Replaces the product's photos with only the selected book, caps the count at 1, uses
			// its fontStyle as the single photo name, and closes with saved set to true.
			saved = true;
			product.maxCount = 1;

			product.photos.clear();
			product.photos.add(selectedBook);
			product.photoNames.clear();
			product.photoNames.add(product.photos.get(0).fontStyle);
			dismiss();
		}
	}
}
