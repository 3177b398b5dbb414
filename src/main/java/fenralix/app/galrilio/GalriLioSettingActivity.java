/*
 * Lets the user change a book's cover type, size and title, then hands the book back to the
 * caller. onCreate builds the size list from the book's cover attributes and finds the title
 * textbox on page 0 of the static GalriLioEditActivity.pages. Every selection goes through
 * refreshView, which recomputes sizeCode and the price text. Apply compares sizeCode with
 * galriLio.version and takes one of three paths. It returns at once when nothing changed, rebuilds
 * a leather cover page in place, or starts ResourceDownloadTask, which downloads files, rebuilds
 * page 0 and finishes the activity itself.
 */
package fenralix.app.galrilio;

import fenralix.app.olddicabook.GalriLioEditActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.printsquare.PriceFormatter;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;
import app.upload.SelectOptionDialog;
import app.galrilio.ui.Book;
import fenralix.app.galrilio.PageLayout;

import util.PathUtil;
import pricing.LayoutCalculator;

import com.google.firebase.LayoutHelpers;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.general.InputTextLandActivity;

/**
 * Settings screen for a photo book's cover type and size. It reads the book from the "GalriLio"
 * extra and returns the edited book with a "SizeChange" flag, so the caller can rebuild the pages
 * when the size or cover changed.
 */
public class GalriLioSettingActivity extends FenralixBaseActivity implements View.OnClickListener{	

	/**
	 * Book being edited. It is changed in place and sent back in the result intent.
	 */
	public Book galriLio;
	/**
	 * Size id under edit. It starts as the book's version, refreshView overwrites it from the
	 * selected size name and cover, and Apply treats any difference from galriLio.version as a
	 * size or cover change.
	 */
	public int sizeCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newphotobooksetting);
		
		Intent intent = getIntent();
		this.galriLio = (Book)intent.getSerializableExtra("GalriLio");
		sizeCode = galriLio.version;
		
		ArrayList<String> sizeNamesList = LayoutHelpers.newList();
		
		// coverIndex follows coverNames order: 0 hard, 1 soft, 2 leather/fabric. For hard and soft
		// books, the list keeps sizes from bookData whose isSupportedType result and cover code
		// match the current size.
		if (PageRenderer.getCoverTypeCode(this.sizeCode).equals("H")) {
			
			coverIndex = 0;
			for (BookData.BookAttribute i : galriLio.bookData.coverItems) {
				if (i.attrType.equals("cover")) {
					int sizeId = PageRenderer.sizeCodeToId(i.attrValue);
					if ((PageRenderer.isSupportedType(sizeCode) == PageRenderer.isSupportedType(sizeId)))
						if(PageRenderer.getCoverTypeCode(sizeCode) == PageRenderer.getCoverTypeCode(sizeId))
							sizeNamesList.add(PageRenderer.getPaperSizeName2(sizeId));
				}
			}
		}
		else if (PageRenderer.getCoverTypeCode(this.sizeCode).equals("S")) {
			
			coverIndex = 1;
			for (BookData.BookAttribute i : galriLio.bookData.coverItems) {
				if (i.attrType.equals("cover")) {
					int sizeId = PageRenderer.sizeCodeToId(i.attrValue);
					if ((PageRenderer.isSupportedType(sizeCode) == PageRenderer.isSupportedType(sizeId)))
						if(PageRenderer.getCoverTypeCode(sizeCode) == PageRenderer.getCoverTypeCode(sizeId))
							sizeNamesList.add(PageRenderer.getPaperSizeName2(sizeId));
				}
			}
		}
		else {
			// A leather/fabric book lists the hard-cover sizes from sourceBookData rather than
			// bookData, filtered only by the same isSupportedType result.
			coverIndex = 2;
			for (BookData.BookAttribute i : galriLio.sourceBookData.coverItems) {
				if (i.attrType.equals("cover")) {
					int sizeId = PageRenderer.sizeCodeToId(i.attrValue);
					if ((PageRenderer.isSupportedType(sizeCode) == PageRenderer.isSupportedType(sizeId)) &&
						(PageRenderer.getCoverTypeCode(sizeId).equals("H"))) {
						sizeNamesList.add(PageRenderer.getPaperSizeName2(sizeId));
					}
				}
			}
		}		
		
		// Copied into an array because SelectOptionDialog and refreshView index it directly.
		sizeNames = new String[sizeNamesList.size()];
		for (int i=0; i < sizeNamesList.size(); i++) {
			sizeNames[i] = sizeNamesList.get(i);
		}
		
		// Selects the entry that matches the current size's name. With no match sizeIndex stays 0,
		// and refreshView needs at least one entry in sizeNames.
		for (int i=0; i < sizeNames.length; i++) {
			if (PageRenderer.getPaperSizeName2(sizeCode).equals(sizeNames[i])) {
				sizeIndex = i;
				break;
			}			
		}
				
		applyButton = findViewById(R.id.btnApply);
		cancelButton = findViewById(R.id.btnCancel);
		titleButton = findViewById(R.id.btnInputTitle);
		makerButton = findViewById(R.id.btnInputMaker);
		coverText = findViewById(R.id.txtCover);
		paperText = findViewById(R.id.txtPaper);
		sizeText = findViewById(R.id.txtSize);
		commentText = findViewById(R.id.txtComment);
		
		((RelativeLayout)findViewById(R.id.layoutCover)).setVisibility(View.VISIBLE);
		((RelativeLayout)findViewById(R.id.layoutMaker)).setVisibility(View.GONE);
		((RelativeLayout)findViewById(R.id.layoutPaper)).setVisibility(View.GONE);

		((TextView)findViewById(R.id.txtDetailTitle)).setText("인화포토북설정");
		
		applyButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		titleButton.setOnClickListener(this);
		makerButton.setOnClickListener(this);
		coverText.setOnClickListener(this);
		paperText.setOnClickListener(this);
		sizeText.setOnClickListener(this);
		commentText.setOnClickListener(this);
		
		// Leather/fabric books start from the stored coverTitle; the textbox search below replaces
		// it whenever page 0 has the title frame.
		if (PageRenderer.getCoverTypeCode(sizeCode).equals("L"))
			title = galriLio.coverTitle;
		
		// This depends on GalriLioEditActivity.pages already holding page 0. If no textbox
		// matches, titleIndex stays 0, and later writes go to element 0.
		for (int i=0; i<GalriLioEditActivity.pages.get(0).textFrames.size(); i++) {
			if (GalriLioEditActivity.pages.get(0).textFrames.get(i).frameId.equals("book_textbox_seneca")) {
				titleIndex = i;
				title = GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).text;
				break;
			}
		}
		
		refreshView();
	}

	public int sizeIndex = 0;
	/**
	 * Index of the title text frame on page 0. Apply, the title editor and the download task all
	 * write through it.
	 */
	public int titleIndex = 0;
	
	public String title;
	
	/**
	 * Redraws the labels and recomputes sizeCode, so every cover or size choice must pass through
	 * here before Apply reads sizeCode.
	 */
	public void refreshView() {
		String txt;
		
		if (title != null && !title.equals("")) 
			txt = title;			
		else
			txt = "25자 입력가능,하드커버/장바구니적용";
		((TextView)findViewById(R.id.txtTitle)).setText(txt);
		
		coverText.setText(coverNames[coverIndex]);
		sizeText.setText(sizeNames[sizeIndex]);
		
		String cover = "";
		if (coverIndex == 0)
			cover = "H";
		else if (coverIndex == 1)
			cover = "S";
		else
			cover = "L";
		
		// Joins the size name and cover letter, e.g. "<size name>^S" for a soft cover, and maps
		// the result back to a size id. A cover change therefore reuses the size names built in
		// onCreate with a new letter.
		sizeCode = PageRenderer.sizeCodeToId(sizeNames[sizeIndex] + "^" + cover);
		
		String s;
		s = "선택하신 인화포토북은 " + PageRenderer.getPaperSizeName2(sizeCode) + " Inch ";
		if (PageRenderer.getCoverTypeCode(sizeCode).equals("H")) {
			s += "하드커버 ";
		}
		else if (PageRenderer.getCoverTypeCode(sizeCode).equals("S")) {
			s += "소프트커버 ";
		}
		else {
			s += "레더/패브릭커버 ";
		}
		s += galriLio.paperName + "페이지이며, 가격은 ";
		
		// Groups thousands with commas, e.g. 12345 prints as "12,345".
		DecimalFormat commaFormat = new DecimalFormat("#,##0");
		int discountRate = PageRenderer.getCoverDiscountPrice(this, sizeCode);
		int pricePerPage = PageRenderer.getPagePrice(this, sizeCode);
		
		// The price comes from the book's paper name and the per-page and cover discount values of
		// the new sizeCode, so it follows every selection.
		int price = LayoutCalculator.calculate(galriLio.paperName, -16,
				pricePerPage, 2, discountRate);
		
		s = PriceFormatter.format(commaFormat, price, new StringBuilder(s), "원입니다.");
		
		commentText.setText(s);
		
	}
	
	public Button applyButton, cancelButton, titleButton, makerButton;
	public TextView coverText, paperText, sizeText, commentText;
	
	/**
	 * The order here must match the letters chosen in refreshView and the coverIndex values set in
	 * onCreate.
	 */
	public String coverNames[] = {"하드커버", "소프트 커버", "레더/패브릭 커버"}, sizeNames[];
	public int coverIndex = 0;
	
	public void onClick(View v) {
		SelectOptionDialog button;
		
		switch (v.getId()) {
		case R.id.btnApply:
			
			// The title is stored before any branch runs, so every Apply path returns it. Branches
			// that move away from a leather cover then reset it to empty.
			galriLio.coverTitle = title;
			
			// A changed size or cover needs new page-0 resources. For hard or soft targets the
			// activity finishes from the task's onPostExecute, not here. If no cover attribute
			// matches, nothing runs and the activity stays open.
			if (sizeCode != galriLio.version) {
				
				// Coming from hard or soft, the matching cover attribute is looked up in bookData.
				// Coming from leather, it is looked up in sourceBookData, the list the leather
				// size names came from.
				if (PageRenderer.getCoverTypeCode(sizeCode).equals("H"))	{
					if (PageRenderer.getCoverTypeCode(galriLio.version).equals("H")) {
						
						for (BookData.BookAttribute i : galriLio.bookData.coverItems) {
							if (i.attrType.equals("cover")) {
								if (i.attrValue.equals(PageRenderer.paperSizeCode(sizeCode))) {
									galriLio.version = sizeCode;
									new ResourceDownloadTask(i).execute();
									return;
								}									
							}
						}
					}
					else if (PageRenderer.getCoverTypeCode(galriLio.version).equals("S")) {		
					
						for (BookData.BookAttribute i : galriLio.bookData.coverItems) {
							if (i.attrType.equals("cover")) {
								if (i.attrValue.equals(PageRenderer.paperSizeCode(sizeCode))) {
									galriLio.version = sizeCode;
									new ResourceDownloadTask(i).execute();
									return;
								}									
							}
						}
					}
					else {	
						//레다/패브릭 -> 양장
						galriLio.coverTitle = "";
						
						// version is set before the task starts because the task builds its
						// PageLayout from sizeCode and the result carries the book.
						for (BookData.BookAttribute i : galriLio.sourceBookData.coverItems) {
							if (i.attrType.equals("cover")) {
								if (i.attrValue.equals(PageRenderer.paperSizeCode(sizeCode))) {
									galriLio.version = sizeCode;
									new ResourceDownloadTask(i).execute();
									return;
								}									
							}
						}
					}
				}
				else if (PageRenderer.getCoverTypeCode(sizeCode).equals("S")) {
					
					if (PageRenderer.getCoverTypeCode(galriLio.version).equals("H")) {
						// 하드 -> 소프트			
						for (BookData.BookAttribute i : galriLio.bookData.coverItems) {
							if (i.attrType.equals("cover")) {
								if (i.attrValue.equals(PageRenderer.paperSizeCode(sizeCode))) {
									galriLio.version = sizeCode;
									new ResourceDownloadTask(i).execute();
									return;
								}									
							}
						}
					}
					else if (PageRenderer.getCoverTypeCode(galriLio.version).equals("S")) {							
							for (BookData.BookAttribute i : galriLio.bookData.coverItems) {
								if (i.attrType.equals("cover")) {
									if (i.attrValue.equals(PageRenderer.paperSizeCode(sizeCode))) {
										galriLio.version = sizeCode;
										new ResourceDownloadTask(i).execute();
										return;
									}									
								}
							}
					}		
					else {

						galriLio.coverTitle = "";
						
						for (BookData.BookAttribute i : galriLio.sourceBookData.coverItems) {
							if (i.attrType.equals("cover")) {
								if (i.attrValue.equals(PageRenderer.paperSizeCode(sizeCode))) {
									galriLio.version = sizeCode;
									new ResourceDownloadTask(i).execute();
									return;
								}									
							}
						}
					}
				}
				else {
					
					try {
						
						// Leather target: the rebuild runs synchronously from the first design
						// group. If groups is empty, get(0) throws after bookId is already 0. The
						// catch then leaves the activity open.
						galriLio.bookId = 0;
						galriLio.coverColor = galriLio.designCatalog.groups.get(0).colorCode;
						galriLio.coverImage = galriLio.designCatalog.groups.get(0).imageName;
						galriLio.extraInfo = galriLio.designCatalog.groups.get(0).layoutFile;
												
						// Page 0 is replaced in the shared pages list, a copy goes to pageSpreads,
						// and its image grid entry is cleared so old photo slots are not reused.
						PageLayout spread = new PageLayout(this, 1, sizeCode, this.galriLio.sourceBookData,
								this.galriLio.designCatalog, this.galriLio.coverColor, this.galriLio.extraInfo, false, this.galriLio.columnCount);
						
						GalriLioEditActivity.pages.set(0, spread);
						galriLio.pageSpreads.set(0, spread.copy());
						galriLio.pageImageGrid.get(0).clear();
						
						// Every page, not just the cover, takes the new colour and layout names.
						for (PageLayout i : GalriLioEditActivity.pages) {
							i.colorName = galriLio.coverColor;
							i.layoutName = galriLio.extraInfo;
						}
						
						// Takes the cover title from the first design image whose id contains the
						// size name.
						for (DesignCatalog.DesignImageInfo i : galriLio.designCatalog.groups.get(0).images) {
							if (i.imageId.contains(PageRenderer.getPaperSizeName2(sizeCode))) {
								GalriLioEditActivity.pages.get(0).title = i.title;								
								break;
							}
						}
						
						// The background name is "leather_cover_" + expanded colour code + a
						// suffix. For expanded colour C, a supported size gives
						// "leather_cover_C_10x10.jpg"; otherwise it gives "leather_cover_C_<size
						// name>.jpg".
						if (PageRenderer.isSupportedType(sizeCode)) {
							GalriLioEditActivity.pages.get(0).backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(galriLio.coverColor) + "_10x10.jpg";	
						}
						else {
							GalriLioEditActivity.pages.get(0).backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(galriLio.coverColor) + "_" + PageRenderer.getPaperSizeName2(sizeCode) + ".jpg";
						}
						
						galriLio.version = sizeCode;
						
						Intent intent = new Intent();
						intent.putExtra("GalriLio", galriLio);
						intent.putExtra("SizeChange", true);
						
						setResult(RESULT_OK, intent);
						finish();
						
						return;
						
					}
					catch (IndexOutOfBoundsException ex) {
						ex.printStackTrace();
					}
				}
			}
			else {					
				// Here sizeCode equals version, so this writes the title into page 0's textbox
				// only for hard or soft covers. Leather keeps it in coverTitle alone.
				if (PageRenderer.getCoverTypeCode(galriLio.version).equals("H") || PageRenderer.getCoverTypeCode(sizeCode).equals("S")) {
					GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).text = title;						
				}					
				Intent intent = new Intent();
				intent.putExtra("GalriLio", galriLio);
				intent.putExtra("SizeChange", false);
				
				setResult(RESULT_OK, intent);
				finish();
			}
			
			break;
		case R.id.btnCancel:
			onBackPressed();
			break;
		// A hard cover passes the title frame's font, size, colour and alignment to the editor.
		// Alignment maps CENTER to 0, LEFT to 1 and anything else to 2. Other covers pass only the
		// text. If page 0 lacks the frame, the exception is caught and the editor does not open.
		case R.id.btnInputTitle:
			
			try {
				Intent intent = new Intent(this, InputTextLandActivity.class);
				
				if (PageRenderer.getCoverTypeCode(galriLio.version).equals("H")) {
				
					intent.putExtra("isTitle", true);
					intent.putExtra("idx", titleIndex);
					intent.putExtra("strText", title);
					intent.putExtra("strFont", GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).fontFamily);
					intent.putExtra("fontSize", GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).fontSize);
					if (GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).textAlign == Paint.Align.CENTER)
						intent.putExtra("textAlign", 0);
					else if (GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).textAlign == Paint.Align.LEFT)
						intent.putExtra("textAlign", 1);
					else
						intent.putExtra("textAlign", 2);
					intent.putExtra("fontColor", Color.rgb(GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).colorRed, 
							GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).colorGreen, GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).colorBlue));
					
				}
				else {
					intent.putExtra("isTitle", true);
					intent.putExtra("strText", title);
				}					
				
				// Request code 11 is the one onActivityResult handles.
				startActivityForResult(intent, 11);
			} catch (IndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}
			
			break;
		case R.id.txtCover:				
			// Choosing an entry updates coverIndex and refreshView; dismissing without a selection
			// changes nothing.
			button = new SelectOptionDialog(this, coverNames, coverIndex);
			button.title = "커버 변경";
			button.show();
			
			button.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface d) {
					SelectOptionDialog dialog = (SelectOptionDialog)d;
					
					if (!dialog.selected)
						return;
					
					coverIndex = dialog.selectedIndex;
					refreshView();
				}
			});				
			break;
			
		case R.id.txtSize:				
			button = new SelectOptionDialog(this, sizeNames, sizeIndex);
			button.title = "사이즈 변경";
			button.show();
			
			button.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface d) {
					SelectOptionDialog dialog = (SelectOptionDialog)d;
					
					if (!dialog.selected)
						return;
					
					sizeIndex = dialog.selectedIndex;
					refreshView();
				}
			});	
			break;			
		}
	}

	/**
	 * Cancel returns no extras, so the caller gets nothing back from this screen.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);		
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 11:
				
				// The editor may report a different frame index; it defaults to 0. The title stays
				// in this activity until Apply writes it.
				titleIndex = data.getIntExtra("idx", 0);
				
				title = data.getStringExtra("title");
				refreshView();

				break;				
			}
		}
	}
	
	/**
	 * Fetches the files named by one cover attribute, rebuilds page 0 for the new size in the
	 * background, then returns the book with SizeChange true.
	 */
	public class ResourceDownloadTask extends AsyncTask <Void, Void, Void> {

		public LoadingDialog progressDialog = null;
		public BookData.BookAttribute item;

		public ResourceDownloadTask(BookData.BookAttribute item) {
			this.item = item;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			// The dialog is not cancelable, so the user cannot act while files download.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			progressDialog = new LoadingDialog(GalriLioSettingActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... arg0) {
			
			String bgImagePath = StoragePaths.galrilioV2BackgroundPath;
			String templatePath = StoragePaths.galrilioV2LayoutPath;
			String elementPath = StoragePaths.galrilioV2DecoPath;
			
			// Only the decoration folder is created here.
			PageRenderer.ensureDirectory(elementPath);
			
			AppUtils.getServerUrl(GalriLioSettingActivity.this);
			AppUtils.getServerUrl(GalriLioSettingActivity.this);
			AppUtils.getServerUrl(GalriLioSettingActivity.this);
			
			// Fetches the four files the attribute names: attrKey into the background folder, and
			// attrName, attrLabel and extraLayout into the layout folder.
			String name = item.attrKey;
			File destFile = new File(PathUtil.concat(bgImagePath, name));
			if (name.isEmpty() && destFile.exists()) {}
			else
				DownloadAndMeasure.download(bgImagePath, name, PathUtil.concat("https://downloads.example/download/galrilio_v2/background/", name));
				
			String bkName = item.attrName;
			destFile = new File(PathUtil.concat(templatePath, bkName));
			if (bkName.isEmpty() && destFile.exists()) {}
			else
				DownloadAndMeasure.download(templatePath, bkName, PathUtil.concat("https://downloads.example/download/galrilio_v2/layout/", bkName));
			
			name = item.attrLabel;
			destFile = new File(PathUtil.concat(templatePath, name));
			if (name.isEmpty() && destFile.exists()) {}
			else
				DownloadAndMeasure.download(templatePath, name, PathUtil.concat("https://downloads.example/download/galrilio_v2/layout/", name));
			
			name = item.extraLayout;
			destFile = new File(PathUtil.concat(templatePath, name));
			if (name.isEmpty() && destFile.exists()) {}
			else
				DownloadAndMeasure.download(templatePath, name, PathUtil.concat("https://downloads.example/download/galrilio_v2/layout/", name));
			
			// This local PageLayout shadows the task's item field only inside doInBackground;
			// onPostExecute still sends the cover attribute. It is built from sourceBookData with
			// sizeCode, which Apply already copied into version.
			PageLayout item = new PageLayout(GalriLioSettingActivity.this, 1, sizeCode, galriLio.sourceBookData, 
					galriLio.designCatalog, galriLio.coverColor, galriLio.extraInfo, false, galriLio.columnCount);
			
			// The layout's own background and the icons in its three icon lists are downloaded
			// only when missing. Cancellation is checked after each step.
			String name1 = item.getBackgroundFile();
			destFile = new File(PathUtil.concat(bgImagePath, name1));
			if (!destFile.exists()) {
				DownloadAndMeasure.download(bgImagePath, name1, PathUtil.concat("https://downloads.example/download/galrilio_v2/background/", name1));
			}
			
			if (isCancelled()) {
				return null;
			}
			
			for (int j=0; j<item.iconFrames.size(); j++ ) {
				
				String deco = item.iconFrames.get(j).iconFile;
				destFile = new File(PathUtil.concat(elementPath, deco));
				if (!destFile.exists()) {
					DownloadAndMeasure.download(elementPath, deco, PathUtil.concat("https://downloads.example/download/galrilio_v2/deco/", deco));
				}		
				
				if (isCancelled()) {
					return null;
				}
			}
			
			for (int j=0; j<item.frameIcons.size(); j++) {
				String deco =item.frameIcons.get(j).iconFile;
				destFile = new File(PathUtil.concat(elementPath, deco));
				if (!destFile.exists()) {
					DownloadAndMeasure.download(elementPath, deco, PathUtil.concat("https://downloads.example/download/galrilio_v2/deco/", deco));
				}	
				
				if (isCancelled()) {
					return null;
				}
			}
			
			for (int j=0; j<item.overlayIcons.size(); j++) {
				String deco =item.overlayIcons.get(j).iconFile;
				destFile = new File(PathUtil.concat(elementPath, deco));
				if (!destFile.exists()) {
					DownloadAndMeasure.download(elementPath, deco, PathUtil.concat("https://downloads.example/download/galrilio_v2/deco/", deco));
				}	
				
				if (isCancelled()) {
					return null;
				}
			}
			
			// Carries over page 0's photos, at most one per new image frame. With 3 frames and 5
			// old photos, the first 3 are appended; with 2 old photos, both are.
			for (int j=0; j<item.imageFrames.size(); j++) {
				if (j < GalriLioEditActivity.pages.get(0).images.size())
					item.images.add(GalriLioEditActivity.pages.get(0).images.get(j));
			}
			
			for (int j=0; j<item.textFrames.size(); j++) {
				if (j < GalriLioEditActivity.pages.get(0).textFrames.size()) {
					//원래 페이지 유지, Layout 변경시 지우는 것을 예방				
					if (j != 0)
						item.textFrames.set(j, GalriLioEditActivity.pages.get(0).textFrames.get(j));			
				}
			}
			
			// The shared page list and the book's spread list are updated from the background
			// thread. The spread list gets a copy, not the same PageLayout.
			GalriLioEditActivity.pages.set(0, item);		
			galriLio.pageSpreads.set(0, item.copy());
			
			// Finds the title frame in the new layout and writes the title into it, updating
			// titleIndex.
			for (int j=0; j<GalriLioEditActivity.pages.get(0).textFrames.size(); j++) {
				if (GalriLioEditActivity.pages.get(0).textFrames.get(j).frameId.equals("book_textbox_seneca")) {
					titleIndex = j;
					GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).text = title;
					
					break;
				}
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// dismiss can throw IllegalArgumentException when the dialog's window is gone, e.g.
			// after a configuration change; the result is still sent.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (IllegalArgumentException e) {
				}
			}
			
			Intent intent = new Intent();
			intent.putExtra("SizeChange", true);
			intent.putExtra("GalriLio", galriLio);
			// Here item is the task's cover attribute field, not the PageLayout built in
			// doInBackground.
			intent.putExtra("Item", item);
			
			setResult(RESULT_OK, intent);
			finish();
			
		}
		
	}
}
