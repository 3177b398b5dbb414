/*
 * Lets the user pick a calendar background image from the themes that are both configured for the
 * current layout type and recorded in the theme database. onCreate builds the theme list and the
 * current selection, then populateGrid lays out one thumbnail per distinct background file across
 * the calendar's month range, four to a row. Tapping a thumbnail stores its file name in
 * selectedPath, sets applyToAll from the checkbox and dismisses the dialog. Tapping the theme name
 * opens a list that switches selectedTheme and rebuilds the grid. scrollHandler messages 0, 1 and
 * 2 hide the scroll view, build the grid and show it again.
 */
package app.calendar.theme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.R;

import app.cart.CalendarThemeDb;
import app.catalog3.CalendarConfig;
import imagerequest.ImageRequestManager;
import imageloader.ImageLoader;
import image.ImageRequest;
import imagetarget.ImageViewTarget;
import app.model.CalendarTheme;
import app.model.ItemInfo;
import app.model.PageTemplate;
import app.render.PageRenderer;

public class ThemePickerDialog extends Dialog {

	public PageTemplate currentTheme;
	public Context context;
	
	public String selectedPath = "";
	public String currentPath = "";
	/**
	 * Copied from the template's layoutType in the constructor; 11 selects desk themes and 100x71
	 * dp thumbnails, while any other value selects mini themes and 100x118 dp ones.
	 */
	public int themeType = 11;	// 바탕화면형 또는 미니형

	public ArrayList<CalendarTheme> themes = new ArrayList<>();
	public CalendarTheme selectedTheme;

	public CheckBox applyAllCheckBox;
	public LinearLayout themeList;
	/**
	 * Becomes true only when a thumbnail is tapped while the apply-all box is checked; nothing
	 * here sets it back to false.
	 */
	public boolean applyToAll = false;

	/**
	 * Number of month steps from the start month to the stop month, used as the final step value
	 * in the loading text.
	 */
	public int totalSteps;
	
	public ThemePickerDialog(Context context, PageTemplate pageTemplate, String currentPath) {
		super(context);
		// Progress handler for the loading text; it is created but never kept
		new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// msg.what is the current step, and reaching totalSteps tells scrollHandler to
				// show the scroll view.
				TextView loadingText = findViewById(R.id.txtLoading);
				loadingText.setText("포토달력 배경을 불러오는 중입니다 (" + msg.what + "/" + totalSteps + ")");
				if(msg.what == totalSteps)
					scrollHandler.sendEmptyMessage(2);
				return false;
			}
		});
		// Once any message arrives, this handler reloads the loading icon into imgLoading and
		// reposts itself, so from then on it repeats every 100 ms.
		loadingHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					ImageViewTarget target = new ImageViewTarget(findViewById(R.id.imgLoading));
					ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(target);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.e("LoadingImageHandler", "Cur Image index = 0");
				loadingHandler.sendEmptyMessageDelayed(0, 100);
			}
		};
		this.context = context;
		this.currentTheme = pageTemplate;
		this.currentPath = currentPath;
		this.themeType = pageTemplate.layoutType;
		this.totalSteps = 0;
	
		int year, month, real_end;
		year = CalendarConfig.startYear;
		month = CalendarConfig.startMonth;
		// Same stop-month rule as populateGrid: endMonth + 14 is reduced by 12 for each extra
		// year, so endMonth 3 gives 17, then 5, with last_year one past endYear.
		real_end = CalendarConfig.endMonth + 14;
		int last_year = CalendarConfig.endYear;
		while (real_end > 13) {
			real_end -= 12;
			last_year++;
		}	
		while(true) {
			
			if(year == last_year && month == real_end)
				break;
			
			month++;
			if(month == 13) {
				month = 1;
				year++;
			}
			
			totalSteps++;
			
		}
	}
	
    /**
     * Polls every 50 ms until the list has been laid out with a non-zero width, then starts the
     * hide, build and show sequence on scrollHandler.
     */
    public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if(themeList.getWidth() <= 0) layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
            else {
                scrollHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    public final Handler scrollHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if(msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                scrollHandler.sendEmptyMessage(1);
            }
            else if(msg.what == 1) {
                populateGrid();

            }
            else if(msg.what == 2) {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            }
            return true;

        }
    });
	
	/**
	 * selectedTheme, applyAllCheckBox and themeList must already be set, since the loop and the
	 * click listeners use them.
	 */
	public final void populateGrid() {
		themeList.removeAllViews();
		LinearLayout row = null;
		int column = 0;
		
		int year, month, real_end;
		year = CalendarConfig.startYear;
		month = CalendarConfig.startMonth;
		real_end = CalendarConfig.endMonth + 14;
		int last_year = CalendarConfig.endYear;
		while (real_end > 13) {
			real_end -= 12;
			last_year++;
		}
		
		// Template colour 3 is mapped to 8 before the per-month templates are built; every other
		// value is used as it is.
		int ptype = currentTheme.color;
		if (ptype == 3)
			ptype = 8;
		
		ArrayList<String> bgs = new ArrayList<>();
		
		loop:
		while(true) {
			
			// column counts only thumbnails actually added, so each filled row holds four distinct
			// backgrounds.
			if(column % 4 == 0) {
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				themeList.addView(row);
			}
			
			ImageView bg = new ImageView(context);
			bg.setScaleType(ImageView.ScaleType.FIT_XY);

			PageTemplate p = new PageTemplate(context, ptype, true, currentPath, themeType, year, month);
			// Months whose background file name was already seen are skipped, so each background
			// appears once. The skip branch repeats the stop test and the month step itself,
			// because continue bypasses the ones at the bottom of the loop.
			if(!bgs.contains(p.getBackgroundFileName()))
				bgs.add(p.getBackgroundFileName());
			else {
				if(year == last_year && month == real_end)
					break loop;

				month++;
				if(month == 13) {
					month = 1;
					year++;
				}
				continue;
			}

			// Thumbnails are loaded from the selected theme's background directory by the same
			// file name that is stored in the tag and returned as selectedPath.
			String bgPath = selectedTheme.getBgPath()+p.getBackgroundFileName();
			File file = new File(bgPath);
			Uri uri = Uri.fromFile(file);
			new ImageRequest(ImageLoader.getInstance(), uri.toString()).into(bg, null);

			bg.setTag(p.getBackgroundFileName());

			bg.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					selectedPath = (String) v.getTag();
					if(applyAllCheckBox.isChecked())
						applyToAll = true;
					dismiss();

				}
			});

			TableRow.LayoutParams lp;
			if(currentTheme.layoutType == 11)
				lp = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 100f), PageRenderer.dpToPx(context, 71f));
			else
				lp = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 100f), PageRenderer.dpToPx(context, 118f));
			
			lp.bottomMargin = PageRenderer.dpToPx(context, 5f);
			lp.rightMargin = PageRenderer.dpToPx(context, 5f);
			row.addView(bg, lp);
			column++;

			if(year == last_year && month == real_end)
				break loop;
			
			month++;
			if(month == 13) {
				month = 1;
				year++;
			}			
		}
		// The scroll view is shown again after every rebuild, including rebuilds triggered by a
		// theme switch.
		scrollHandler.sendEmptyMessage(2);
	}

	public Handler loadingHandler;

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.calendar_dlg_background_design);
		
		setCanceledOnTouchOutside(true);
	
		themeList = findViewById(R.id.layoutList);
		final ArrayList<String> names = new ArrayList<>();
		
		CalendarThemeDb db = new CalendarThemeDb(context);
		db.open();
		ArrayList<ItemInfo> themeInfoes = new ArrayList<>();
		// Theme names and theme objects are appended together, so index which in the picker list
		// maps straight to themes.get(which). A configured theme is kept only when a database
		// row's thumbnail equals its packageName, and it is added once per matching row.
		if(themeType == 11) {
			themeInfoes = db.getThemesByType("desk");
			for(CalendarTheme p : CalendarConfig.deskThemes)
				for(ItemInfo i : themeInfoes)
					if(p.packageName.equals(i.thumbnail)) {
					names.add(p.themeName);
					themes.add(p);
					if(p.packageName.equals(currentPath))
						selectedTheme = p;
				}
		}
		else {
			themeInfoes = db.getThemesByType("mini");
			for(CalendarTheme p : CalendarConfig.miniThemes)
				for(ItemInfo i : themeInfoes)
					if(p.packageName.equals(i.thumbnail)) {
				names.add(p.themeName);
				themes.add(p);
				if(p.packageName.equals(currentPath))
					selectedTheme = p;
			}
		}
		db.dbHelper.close();

        // When no theme matches currentPath, the dialog closes before the checkbox and grid are
        // set up.
        if (selectedTheme == null) {
            Toast.makeText(context, "포토달력 정보가 잘못되였습니다.", Toast.LENGTH_SHORT).show();
            super.dismiss();
            return;
        }

		final String[] themeNames = new String[names.size()];
		names.toArray(themeNames);
		
        ((TextView)findViewById(R.id.txtThemeName)).setText(selectedTheme.themeName);

        findViewById(R.id.txtThemeName).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("테마선택");
					builder.setItems(themeNames, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choosing the theme already shown does nothing; otherwise currentPath
							// follows the new theme and the grid is rebuilt with its backgrounds.
							if(!currentPath.equals(themes.get(which).packageName)) {
								selectedTheme = themes.get(which);
								currentPath = selectedTheme.packageName;
								((TextView)findViewById(R.id.txtThemeName)).setText(selectedTheme.themeName);
								populateGrid();
							}
							
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
		});

		// The checkbox is looked up before populateGrid so that the thumbnail click listeners can
		// read it.
		applyAllCheckBox = findViewById(R.id.chkApplyAll);

        populateGrid();
	}
}
