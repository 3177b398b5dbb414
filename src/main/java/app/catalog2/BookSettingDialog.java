/*
 * Lets the user pick a new page size and keep the cover title for a book. It shows the list price
 * and discount price for that size, then writes the result into bookInfo and into the shared page
 * list GalriLioEditActivity.pages. onCreate works out sizeIndex and the title text frame from the
 * current bookCode, then calls updatePrices. The size row opens a SizeDialog; a confirmed pick
 * resets sizeIndex and bookCode. Apply compares bookCode with bookInfo.version. A hard or soft
 * target runs DownloadTask, which rebuilds page 0 and then dismisses. Any other target rebuilds
 * page 0 inline. The public flags saved and changed are set before dismissal.
 */
package app.catalog2;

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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.galrilio.ui.Book;
import app.galrilio.ui.PageSpread;
import util.PathUtil;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import fenralix.app.R;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.galrilio.BookData;
import fenralix.app.olddicabook.GalriLioEditActivity;
import fenralix.app.galrilio.PageLayout;

public class BookSettingDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Stays null until Apply or DownloadTask sets it. It is false only when Apply keeps the size.
	 */
	public Boolean changed;
	public Context context;
	public boolean saved = false;
	/**
	 * Starts as the book's version. From onCreate onward, updatePrices recomputes it from
	 * sizeIndex. Apply treats any difference from bookInfo.version as a size change.
	 */
	public int bookCode;
	public String textboxValue;
	/**
	 * Position of the "book_textbox_seneca" frame in page 0's textFrames. It stays 0 if no frame
	 * has that id.
	 */
	public int textboxIndex = 0;
	/**
	 * Written by the DownloadTask constructor. doInBackground reads its attrKey, attrName and
	 * attrLabel as file names.
	 */
	public BookData.BookAttribute coverInfo;
	public Book bookInfo;
	
	/**
	 * sizeCodes, sizeNames and sizeCm are parallel arrays indexed by sizeIndex, so they must keep
	 * the same length and order.
	 */
	public String[] sizeCodes = {"4x6","5x7","B5","A4"};
	public String[] sizeNames = {"mini (M46 세로형)", "S (L57 세로형)", "M (B5 세로형)", "L (A4 세로형)"};
	/**
	 * Filled from sizeNames in onCreate and handed to SizeDialog as its row labels.
	 */
	public String[] sizeItems;
	public String[] sizeCm = {"10.3x14.7cm","13.3x19cm","17x23.4cm","21x30cm"};
	public int sizeIndex = 0;
	
	public Button applyButton, cancelButton;
	public RelativeLayout sizeButton;
	public TextView sizeText, sizeCmText, sellingPriceView;

	public BookSettingDialog() {
		super(null);
	}

	/**
	 * onCreate uses book.version, copied into bookCode, to find the starting sizeIndex.
	 */
	public BookSettingDialog(Context context, Book book) {
		super(context);
		this.context = context;
		this.bookInfo = book;
		this.bookCode = book.version;
	}

	/**
	 * Fetches the images a new cover needs, then replaces page 0 with a layout that keeps the old
	 * photos and text frames. This runs on a background thread between the two UI-thread
	 * callbacks.
	 */
	public class DownloadTask extends AsyncTask<Void, Void, Void> {
		public LoadingDialog progressDialog = null;

		/**
		 * Stores the attribute in the outer dialog's coverInfo field rather than in the task.
		 */
		public DownloadTask(BookData.BookAttribute attribute) {
			coverInfo = attribute;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();				
			if(progressDialog != null){
				progressDialog.dismiss();
			}			
			
			progressDialog = new LoadingDialog(context);	
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... v) {	
			String backgroundPath = StoragePaths.galrilioV2BackgroundPath;
			String layoutPath = StoragePaths.galrilioV2LayoutPath;
			String iconPath = StoragePaths.galrilioV2DecoPath;			
			
			// make directories
			PageRenderer.ensureDirectory(iconPath);	
			
			String envURL = "https://downloads.example";
			// return values are not used
			AppUtils.getServerUrl(context);
			AppUtils.getServerUrl(context);
			AppUtils.getServerUrl(context);
			
			// Each remote folder matches a local folder: background files go to backgroundPath,
			// layout files to layoutPath, and deco files to iconPath.
			String backgroundServerPath = envURL + "/download/simplebook_v2/background/";
			String layoutServerPath = envURL + "/download/simplebook_v2/layout/";
			String iconServerPath = envURL + "/download/simplebook_v2/deco/";
			
			String backgroundFile;
			File backgroundObj;			
						
			// download background image
			backgroundFile = coverInfo.attrKey;
			backgroundObj = new File(PathUtil.concat(backgroundPath, backgroundFile));
			if(!backgroundFile.isEmpty() || !backgroundObj.exists()){
				String backgroundURL = PathUtil.concat(backgroundServerPath, backgroundFile);
				DownloadAndMeasure.download(backgroundPath, backgroundFile, backgroundURL);
			}
			
			// download layout image
			String layoutFile = coverInfo.attrName;
			File layoutObj = new File(PathUtil.concat(layoutPath, layoutFile));
			if(!layoutFile.isEmpty() || !layoutObj.exists()){
				String layoutURL = PathUtil.concat(layoutServerPath, layoutFile);
				DownloadAndMeasure.download(layoutPath, layoutFile, layoutURL);
			}
			
			// download layout label image
			String layoutlabelFile = coverInfo.attrLabel;
			File layoutlabelObj = new File(PathUtil.concat(layoutPath, layoutlabelFile));
			if(!layoutlabelFile.isEmpty() || !layoutlabelObj.exists()){
				String layoutURL = PathUtil.concat(layoutServerPath, layoutlabelFile);
				DownloadAndMeasure.download(layoutPath, layoutlabelFile, layoutURL);
			}
			
			String fileName;
			File fileObj;
			String imageURL;
			
			// Builds a new layout for the new bookCode from the book's source data, design
			// catalog, colour and style. Its file names drive the downloads below.
			PageLayout pl = new PageLayout(context, 1, bookCode, bookInfo.sourceBookData, bookInfo.designCatalog, bookInfo.coverColor, bookInfo.coverStyle, false, bookInfo.columnCount);			
			
			// download background image
			fileName = pl.getBackgroundFile();
			fileObj = new File(PathUtil.concat(backgroundPath, fileName));
			// These files are fetched only when missing locally. After each one, a cancelled task
			// returns before touching any page.
			if(!(fileObj.exists())){
				imageURL = PathUtil.concat(backgroundServerPath, fileName);
				DownloadAndMeasure.download(backgroundPath, fileName, imageURL);
			}if ( isCancelled() ) return null;
			
			// download icon images
			for ( int i = 0; i < pl.iconFrames.size(); i++ ){
				fileName = pl.iconFrames.get(i).iconFile;
				fileObj = new File(PathUtil.concat(iconPath, fileName));
				if(!(fileObj.exists())){
					imageURL = PathUtil.concat(iconServerPath, fileName);
					DownloadAndMeasure.download(iconPath, fileName, imageURL);
				}if ( isCancelled() ) return null;
			}
			
			// download frame images
			for ( int i = 0; i < pl.frameIcons.size(); i++ ){
				fileName = pl.frameIcons.get(i).iconFile;
				fileObj = new File(PathUtil.concat(iconPath, fileName));
				if(!(fileObj.exists())){
					imageURL = PathUtil.concat(iconServerPath, fileName);
					DownloadAndMeasure.download(iconPath, fileName, imageURL);
				}if ( isCancelled() ) return null;
			}
			
			// download overlay images
			for ( int i = 0; i < pl.overlayIcons.size(); i++ ){
				fileName = pl.overlayIcons.get(i).iconFile;
				fileObj = new File(PathUtil.concat(iconPath, fileName));
				if(!(fileObj.exists())){
					imageURL = PathUtil.concat(iconServerPath, fileName);
					DownloadAndMeasure.download(iconPath, fileName, imageURL);
				}if ( isCancelled() ) return null;
			}
			
			// Appends page 0's old photos in order, up to the new layout's image frame count. For
			// example, 3 frames and 5 old photos keep photos 0 to 2.
			for ( int i = 0; i < pl.imageFrames.size(); i++ ){
				if(i>=GalriLioEditActivity.pages.get(0).images.size()) break;
				pl.images.add(GalriLioEditActivity.pages.get(0).images.get(i));
			}
			
			// The new layout takes the old page's textFrames list itself, so the title frame
			// carries over.
			pl.textFrames = GalriLioEditActivity.pages.get(0).textFrames;	
			
			// The live page list gets pl, while bookInfo.pageSpreads gets the result of pl.copy().
			GalriLioEditActivity.pages.set(0, pl);
			bookInfo.pageSpreads.set(0, pl.copy());
			
			// Finds the title frame in the rebuilt page, refreshes textboxIndex, and writes the
			// pending title into it.
			for(int j=0;j<GalriLioEditActivity.pages.get(0).textFrames.size();j++){
				if(GalriLioEditActivity.pages.get(0).textFrames.get(j).frameId.equals("book_textbox_seneca")){
					textboxIndex = j;
					GalriLioEditActivity.pages.get(0).textFrames.get(textboxIndex).text = textboxValue;
					break;
				}
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if ( progressDialog != null && progressDialog.isShowing()) {
				// dismiss can throw IllegalArgumentException when the window is no longer
				// attached. Ignoring it lets the flags below still be set.
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (IllegalArgumentException ie) {
					// Do nothing
				}				
			}
			saved  = true;
			changed = true;
			dismiss();	
		}		
	}	
	
	/**
	 * Refreshes the labels and prices for sizeIndex. It also sets bookCode to the id of the size
	 * code plus "^S"; for example, sizeIndex 2 gives "B5^S". Prices use grouping, so 12000 shows
	 * as "12,000원".
	 */
	public void updatePrices(){
		sizeCmText.setText(sizeCm[sizeIndex]);
		sizeText.setText(sizeNames[sizeIndex]);
		bookCode = PageRenderer.sizeCodeToId(sizeCodes[sizeIndex] + "^S");
		int sellingPrice = PageRenderer.getSellingPrice(context, bookCode);
		int salePrice = PageRenderer.getCoverDiscountPrice(context, bookCode);
		DecimalFormat formatter = new DecimalFormat("#,##0");
		// Looked up on every call because onCreate never assigns this field.
		sellingPriceView = this.findViewById(R.id.txtSellingPrice);
		sellingPriceView.setText(formatter.format(sellingPrice) + "원");		
		// The list price is drawn struck through, next to the discount price.
		sellingPriceView.setPaintFlags(sellingPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);		
		TextView txtDiscountPrice = this.findViewById(R.id.txtDiscountPrice);
		txtDiscountPrice.setText(formatter.format(salePrice) + "원");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		int i = 0;
		if(id == R.id.btnCancel){
			// Goes through the dialog's back handling, so saved and changed are left untouched.
			onBackPressed();
		}else if(id == R.id.btnSize){
			// Opens the picker with the current size preselected. The listener changes the size
			// only when the picker reports a confirmed tap; its close button leaves the size as it
			// was.
			final SizeDialog dlg = new SizeDialog(context,sizeItems, sizeIndex);
			dlg.title = "사이즈 변경";
			dlg.show();
			dlg.setOnDismissListener(new OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					SizeDialog sd = (SizeDialog) dialog;
					if(sd.confirmed){						
						sizeIndex = sd.selectedIndex;
						updatePrices();
					}									
				}				
			});
		}else if(id == R.id.btnApply){
			// The title is stored before branching. The other-cover-type branch below clears it
			// again.
			bookInfo.coverTitle = textboxValue;
			if(bookCode!=bookInfo.version){
				// Hard-cover source with a hard or soft target. The code looks in
				// bookData.coverItems for the first "cover" entry whose attrValue equals the new
				// paper size code. If none matches, the early return leaves the version unchanged
				// and the dialog open.
				if((PageRenderer.getCoverTypeCode(bookCode).equals("H") || PageRenderer.getCoverTypeCode(bookCode).equals("S")) && PageRenderer.getCoverTypeCode(bookInfo.version).equals("H")){	// from hard cover
					for(i=0;i<bookInfo.bookData.coverItems.size();i++){
						BookData.BookAttribute bi = bookInfo.bookData.coverItems.get(i);
						if(bi.attrType.equals("cover")){
							if(bi.attrValue.equals(PageRenderer.paperSizeCode(bookCode))){
								this.bookInfo.version = bookCode;
								new DownloadTask(bi).execute();
								break;
							}
						}
					}
					return;
				}
				else if((PageRenderer.getCoverTypeCode(bookCode).equals("H") || PageRenderer.getCoverTypeCode(bookCode).equals("S")) && PageRenderer.getCoverTypeCode(bookInfo.version).equals("S")){	// from soft cover
					for(i=0;i<bookInfo.bookData.coverItems.size();i++){
						BookData.BookAttribute bi = bookInfo.bookData.coverItems.get(i);
						if(bi.attrType.equals("cover")){
							if(bi.attrValue.equals(PageRenderer.paperSizeCode(bookCode))){
								this.bookInfo.version = bookCode;
								new DownloadTask(bi).execute();
								break;
							}
						}
					}
					return;
				}		
				else if(PageRenderer.getCoverTypeCode(bookCode).equals("H") || PageRenderer.getCoverTypeCode(bookCode).equals("S")){	// from another cover type
					bookInfo.coverTitle = "";
					for(i=0;i<bookInfo.sourceBookData.coverItems.size();i++){
						BookData.BookAttribute bi = bookInfo.sourceBookData.coverItems.get(i);
						if(bi.attrType.equals("cover")){
							if(bi.attrValue.equals(PageRenderer.paperSizeCode(bookCode))){
								this.bookInfo.version = bookCode;
								new DownloadTask(bi).execute();
								break;
							}
						}
					}
					return;
				}				
				else{	// leather cover
					// Resets the book to the first design group's colour, image and layout, then
					// rebuilds page 0 synchronously with no download.
					bookInfo.bookId = 0;
					bookInfo.coverColor = bookInfo.designCatalog.groups.get(0).colorCode;
					bookInfo.coverImage = bookInfo.designCatalog.groups.get(0).imageName;		
					bookInfo.coverStyle = bookInfo.designCatalog.groups.get(0).layoutFile;	
				
					PageLayout pl = new PageLayout(context, 1, bookCode, bookInfo.sourceBookData, bookInfo.designCatalog, bookInfo.coverColor, bookInfo.coverStyle, false, bookInfo.columnCount);				
					GalriLioEditActivity.pages.set(0, pl);
					bookInfo.pageSpreads.set(0, pl.copy());
					// The first entry of pageImageGrid is emptied to match the rebuilt cover.
					bookInfo.pageImageGrid.get(0).clear();
					// Every page gets the new colour and layout names. The cast requires each page
					// to be a PageLayout.
					for(PageSpread ps:GalriLioEditActivity.pages){
						PageLayout p = (PageLayout) ps;
						p.colorName = bookInfo.coverColor;
						p.layoutName = bookInfo.coverStyle;
					}
				
					// The title comes from the first group-0 image whose imageId contains the size
					// name, such as "A4".
					for ( int j = 0; j < bookInfo.designCatalog.groups.get(0).images.size ( ); j++ ) {
						DesignCatalog.DesignImageInfo im = bookInfo.designCatalog.groups.get(0).images.get(j);				
						if(im.imageId.contains(PageRenderer.getPaperSizeName2(bookCode))){
							GalriLioEditActivity.pages.get(0).title = im.title;
							break;
						}
					}				
					// Supported types use one shared "_10x10" background. Other types use a
					// background named after the size, such as "_A4".
					if(PageRenderer.isSupportedType(bookCode)){					
						GalriLioEditActivity.pages.get(0).backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(bookInfo.coverColor) + "_10x10.jpg";		
					}else{
						GalriLioEditActivity.pages.get(0).backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(bookInfo.coverColor) + "_" + PageRenderer.getPaperSizeName2(bookCode) + ".jpg";			
					}
					// No task runs in this branch, so the flags are set here and the dismiss at
					// the end closes the dialog.
					this.bookInfo.version = bookCode;
					saved  = true;
					changed = true;
				}
			}else{	// same size
				// Size unchanged: for hard or soft covers only the title frame's text is updated.
				if(PageRenderer.getCoverTypeCode(bookCode).equals("H") || PageRenderer.getCoverTypeCode(bookCode).equals("S")){
					GalriLioEditActivity.pages.get(0).textFrames.get(textboxIndex).text = textboxValue;
				}
				saved  = true;
				changed = false;
			}			
			
			dismiss();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	
		
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.dlg_simplebook_setting);
		
		int i;
		
		List<String> supportedPaperIds = new ArrayList<String> ();
		supportedPaperIds.clear();	
		if(PageRenderer.getCoverTypeCode(bookCode).equals("H")){	// hard cover
			for ( i = 0; i < bookInfo.bookData.coverItems.size(); i++ ) {
				BookData.BookAttribute bi = bookInfo.bookData.coverItems.get(i);
				if(bi.attrType.equals("cover")){
					int paperSize = PageRenderer.sizeCodeToId(bi.attrValue);
					if(PageRenderer.isSupportedType(bookCode)==PageRenderer.isSupportedType(paperSize) && PageRenderer.getCoverTypeCode(bookCode)==PageRenderer.getCoverTypeCode(paperSize)){
						supportedPaperIds.add(PageRenderer.getPaperSizeName2(paperSize));
					}
				}
			}
		}else if(PageRenderer.getCoverTypeCode(bookCode).equals("S")){	// soft cover
			for ( i = 0; i < bookInfo.bookData.coverItems.size(); i++ ) {
				BookData.BookAttribute bi = bookInfo.bookData.coverItems.get(i);
				if(bi.attrType.equals("cover")){
					int paperSize = PageRenderer.sizeCodeToId(bi.attrValue);
					if(PageRenderer.isSupportedType(bookCode)==PageRenderer.isSupportedType(paperSize) && PageRenderer.getCoverTypeCode(bookCode)==PageRenderer.getCoverTypeCode(paperSize)){
						supportedPaperIds.add(PageRenderer.getPaperSizeName2(paperSize));
					}
				}
			}
		}else{	// leather cover
			for ( i = 0; i < bookInfo.sourceBookData.coverItems.size(); i++ ) {
				BookData.BookAttribute bi = bookInfo.sourceBookData.coverItems.get(i);
				if(bi.attrType.equals("cover")){
					int paperSize = PageRenderer.sizeCodeToId(bi.attrValue);
					if(PageRenderer.isSupportedType(bookCode)==PageRenderer.isSupportedType(paperSize) && PageRenderer.getCoverTypeCode(paperSize).equals("H")){
						supportedPaperIds.add(PageRenderer.getPaperSizeName2(paperSize));
					}
				}
			}
		}		
		
		sizeItems = new String[sizeCodes.length];	
		for ( i = 0; i < sizeCodes.length; i++ )	{
			sizeItems[i] = sizeNames[i];
		}	
		// Matches the current size name against sizeCodes. With no match, sizeIndex stays 0.
		for ( i = 0; i < sizeCodes.length; i++ )	{
			if ( PageRenderer.getPaperSizeName2(bookCode).equals(sizeCodes[i]) ) {
				sizeIndex = i;
				break;
			}
		}
		
		applyButton = this.findViewById(R.id.btnApply);
		cancelButton = this.findViewById(R.id.btnCancel);
		sizeButton = this.findViewById(R.id.btnSize);
		
		sizeText = this.findViewById(R.id.txtSize);
		sizeCmText = this.findViewById(R.id.txtSizeCm);
		
		applyButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		sizeButton.setOnClickListener(this);
		// For "L" covers the title starts from bookInfo.coverTitle. A "book_textbox_seneca" frame
		// on page 0 still overrides it.
		if(PageRenderer.getCoverTypeCode(bookCode).equals("L")){
			textboxValue = bookInfo.coverTitle;
		}
		for(int j=0;j<GalriLioEditActivity.pages.get(0).textFrames.size();j++){
			if(GalriLioEditActivity.pages.get(0).textFrames.get(j).frameId.equals("book_textbox_seneca")){
				textboxIndex = j;
				textboxValue = GalriLioEditActivity.pages.get(0).textFrames.get(textboxIndex).text;
				break;
			}
		}

		// Called last because it needs the text views looked up above.
		updatePrices();
	}	
}
