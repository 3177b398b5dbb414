/*
 * Picks a page layout for a BookPage. It gathers the LayoutStore entries whose name matches the
 * frame-count label and whose hash matches the size code, then shows their previews three per row.
 * A tap stores the pick in selectedIndex and selectedPage and dismisses the dialog. Tapping the
 * label switches to another frame count. The caller reads selectedPage, which stays null if no
 * preview was tapped, and applyAll once the dialog closes.
 */
package app.background;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import app.catalog3.LayoutStore;
import app.model.BookPage;
import app.model.ResourceInfo;
import app.render.AppUtils;
import app.render.PageRenderer;

import fenralix.app.R;

//레이아웃 편집을 위한 대화창
public class LayoutPickerDialog extends Dialog {
	/**
	 * Entries share the format of the label built from the frame count, so a chosen entry can
	 * replace themeName directly.
	 */
	public String layoutNames[] = new String[]{"1분할", "2분할", "3분할", "4분할", "5분할", "6분할"};
	public Context context;
	public int selectedIndex = -1;
	public LinearLayout listLayout;
	public String themeName = "", sizeCode = "88";
	public int bookType = 0;
	public BookPage book;
	public boolean applyAll = false;
	public ResourceInfo selectedPage = null;
	public ArrayList<ResourceInfo> pages = new ArrayList<ResourceInfo>();


	public LayoutPickerDialog(Context context, BookPage pg, int bookSizeType) {
		super(context);
		this.context = context;
		book = pg;
		// For example, a page with 3 image frames gets the label 3분할, which is the third entry of
		// layoutNames.
		themeName = book.imageFrames.size()+"분할";
		bookType = pg.pageType;
		// Page types 2 and 3 offer only the first two labels.
		if (bookType == 2 || bookType == 3) {
			layoutNames = new String[]{"1분할", "2분할",};
		}

		// Maps bookSizeType to the code compared with each entry's hash: 3 or 9 give 88, 2 or 7
		// give 68, 1 gives 57, 5 gives 1010, 8 gives 1212, 4 or 6 give 66, and any other value
		// keeps 88.
		if(bookSizeType==3 || bookSizeType==9){sizeCode = "88";}
			else {if(bookSizeType==2|| bookSizeType==7){sizeCode = "68";}
				else{ if(bookSizeType==1) {sizeCode = "57";}
					else{ if(bookSizeType==5) {sizeCode = "1010";}
						else{ if(bookSizeType==8) {sizeCode = "1212";}
							else{ if(bookSizeType==6) {sizeCode = "66";}
								else {if(bookSizeType==4) {sizeCode = "66";}

								}}}}}}




		// Runs here so pages is already filled when onCreate draws it.
		loadPages();
	}

	public void loadPages() {
		pages.clear();
		ArrayList<ResourceInfo> temp = new ArrayList<ResourceInfo>();

		ArrayList<ResourceInfo> all;

		if (bookType == 2) {
			all = LayoutStore.proLayouts;
			// The store is filled on demand. all is read again afterwards because it still holds
			// the reference taken before loading.
			if (all == null || all.size() < 1) {
				LayoutStore.loadLayouts(2, getContext());
			}
			all = LayoutStore.proLayouts;

		} else if (bookType == 3) {

			all = LayoutStore.epLayouts;
			if (all == null || all.size() < 1) {
				LayoutStore.loadLayouts(1, getContext());
			}
			all = LayoutStore.epLayouts;

		} else {
			all = LayoutStore.coverLayouts;
			if (all == null || all.size() < 1) {
				LayoutStore.loadLayouts(0, getContext());
			}
			all = LayoutStore.coverLayouts;
		}
		for (ResourceInfo ri : all) {
			if (ri.resourceName.equals(themeName)&&ri.hash.equals(sizeCode)) {
				pages.add(ri);
			}
		}
	}

	public final void showLayouts()
	{
		//버튼들을 만든다.
		listLayout.removeAllViews();
		LinearLayout tableRow = null;
		AssetManager mgr = context.getAssets();
		for(int i=0; i<pages.size(); i++)
		{
			// A new horizontal row starts at every third item, so 7 previews give rows of 3, 3 and
			// 1.
			if(i%3==0)
			{
				tableRow = new LinearLayout(context);
				tableRow.setOrientation(LinearLayout.HORIZONTAL);
				listLayout.addView(tableRow);
			}
			ImageView rb = new ImageView(context);
			rb.setScaleType(ImageView.ScaleType.FIT_XY);
			rb.setBackgroundColor(Color.GRAY);
			rb.setPadding(1,1,1,1);
			Bitmap preview = AppUtils.loadBitmap(pages.get(i).getPreviewUrl(), 300);
			rb.setImageBitmap(preview);
			// The tag carries the list index that the click listener uses to pick from pages. Each
			// reload in this dialog is followed by a redraw, which keeps the tags matched to
			// pages.
			rb.setTag(i);
			rb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectedIndex = (int)v.getTag();
					selectedPage = pages.get(selectedIndex);
					dismiss();
				}
			});
			TableRow.LayoutParams lp;
			// Layout codes 3, 9, 5, 8, 6 and 4 (the same numbers the constructor maps to 88, 1010,
			// 1212 and 66) get 142 by 71 dp tiles. Other codes get 111 by 71 dp. All tiles have 1
			// dp right and bottom gaps.
			if(book.layoutCode==3 || book.layoutCode==9 || book.layoutCode==5|| book.layoutCode==8|| book.layoutCode==6||book.layoutCode==4){
				lp = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 142), PageRenderer.dpToPx(context, 71));
				lp.bottomMargin = PageRenderer.dpToPx(context, 1);
				lp.rightMargin = PageRenderer.dpToPx(context, 1);
			}else {
				lp = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 111), PageRenderer.dpToPx(context, 71));
				lp.bottomMargin = PageRenderer.dpToPx(context, 1);
				lp.rightMargin = PageRenderer.dpToPx(context, 1);
			}
			tableRow.addView(rb, lp);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dlg_set_layout);
		setCanceledOnTouchOutside(true);
		TextView txtTheme = findViewById(R.id.txtThemeName);
		txtTheme.setText(themeName);
		findViewById(R.id.txtThemeName).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setTitle("레이아웃 선택");
				ab.setItems(layoutNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 아이템이 선택되면 선택된 아이템의 문자열을 추출하여 text 에 셋팅
						if (!themeName.equals(layoutNames[which])) {
							themeName = layoutNames[which];
							TextView txt = findViewById(R.id.txtThemeName);
							txt.setText(themeName);
							loadPages(); //테마가 선택되였던 테마가 아니라면 다시 읽는다.
							showLayouts();
						}
					}
				});
				AlertDialog ad = ab.create();
				ad.show();
			}
		});

		// Only page type 0 may apply a layout to all pages. For other types the box is disabled,
		// so applyAll stays false.
		if (book.pageType != 0) {
			CheckBox chkApplyAll = findViewById(R.id.chkApplyAll);
			chkApplyAll.setEnabled(false);
		}
		findViewById(R.id.chkApplyAll).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox chkApplyAll = findViewById(R.id.chkApplyAll);
				applyAll = chkApplyAll.isChecked();
			}
		});
		// listLayout must be assigned before showLayouts, which clears it and fills it again.
		listLayout = findViewById(R.id.layoutList);
		showLayouts();
	}
}
