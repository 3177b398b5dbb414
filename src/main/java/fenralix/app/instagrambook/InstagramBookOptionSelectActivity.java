/*
 * Lets the user pick a start date, an end date and a comment option, then passes them on to the
 * photo selection screen. Each date part is chosen from an AlertDialog list of labels that end in
 * a unit suffix. The choice is stored as an index into that list, with -1 meaning not chosen.
 * Dialog callbacks update the indices and call refreshSelection, which redraws the labels and
 * clears any end parts that fall before the start. The end lists are rebuilt from the start choice
 * and today's date each time their dialog opens. Make formats both dates and goes on to photo
 * selection, through the login screen first when that is needed.
 */
package fenralix.app.instagrambook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import book.ThemeEntry;
import book.ThemeInfo;

import app.model.BookmarkStore;

import app.render.PageRenderer;

import app.upload.OkMessageDialog;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.R;

import fenralix.app.instagram.InstagramLoginActivity;

/**
 * Acts as its own click listener: onClick branches on the view id for all ten views registered in
 * onCreate.
 */
public class InstagramBookOptionSelectActivity extends FenralixBaseActivity implements View.OnClickListener{
	public String[] defaultYears;
	public String[] monthLabels = {"1월", "2월", "3월", "4월", "5월", "6월", "7월", "8월", "9월", "10월", "11월", "12월"};
	public String[] dayLabels;
	public String[] startYears;
	public String[] startMonths;
	public String[] startDays;
	/**
	 * Indices into startYears, startMonths and startDays; -1 shows the placeholder label and
	 * blocks the make button.
	 */
	public int startYearIndex = -1;
	public int startMonthIndex = -1;
	public int startDayIndex = -1;
	/**
	 * Set only when make passes its check, as year.MM.dd text; onActivityResult forwards it after
	 * login.
	 */
	public String startDate = "";
	/**
	 * Rebuilt every time its dialog opens, so endYearIndex is only meaningful together with the
	 * array it was picked from.
	 */
	public String[] endYears;
	public String[] endMonths;
	public String[] endDays;
	public int endYearIndex = -1;
	public int endMonthIndex = -1;
	public int endDayIndex = -1;
	public String endDate = "";
	public String[] commentOptions;
	/**
	 * True when the first comment option is picked; comments are included until the user changes
	 * it.
	 */
	public boolean includeComment = true;
	/**
	 * Captured once in onCreate; every current-year and current-month limit compares against it,
	 * and Time.month counts from 0.
	 */
	public Time today;

	public ThemeInfo themeInfo;
	public ThemeEntry configInfo;
	public int coverId;

	@Override
	public void onBackPressed()
	{
		// super finishes this screen; the theme screen is then started again with the same cover
		// value.
		super.onBackPressed();
		Intent i = new Intent(this, InstagramBookThemeMainActivity.class);
		i.putExtra("Cover", coverId);
		startActivity(i);
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instagrambook_option_select);


		Intent intent = getIntent();
		// Defaults to 1 when absent and is carried forward to the next screen unchanged.
		coverId = intent.getIntExtra("Cover", 1);

		themeInfo = (ThemeInfo) getIntent().getSerializableExtra("themeInfo");
		configInfo = (ThemeEntry) getIntent().getSerializableExtra("configInfo");

		int price = PageRenderer.getBookPrice(this, 1);
		TextView Price = findViewById(R.id.txtPagePrice);
		Price.setText("1장(2Page)당 "+price+"원");

		findViewById(R.id.txtStartYear).setOnClickListener(this);
		findViewById(R.id.txtStartMonth).setOnClickListener(this);
		findViewById(R.id.txtStartDay).setOnClickListener(this);
		findViewById(R.id.txtEndYear).setOnClickListener(this);
		findViewById(R.id.txtEndMonth).setOnClickListener(this);
		findViewById(R.id.txtEndDay).setOnClickListener(this);
		findViewById(R.id.txtCommentOption).setOnClickListener(this);
		findViewById(R.id.btnMake).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);

		today = new Time();
		today.setToNow();
		// One label per year from 2012 through today's year; if today's year is 2012 + n, the
		// array has n + 1 entries.
		defaultYears = new String[today.year - 2012 + 1];
		for(int i = 2012;i<=today.year;i++)
		{
			defaultYears[i-2012] = String.valueOf(i)+"년";
		}
		// The start lists begin as the shared default arrays; startMonths is replaced when the
		// current year limits the months.
		startYears = defaultYears;
		startMonths = monthLabels;
		// The same 1 to 31 day labels serve as both start and end days.
		dayLabels = new String[31];
		for (int i = 1; i <= 31; i++)
			dayLabels[i - 1] = String.valueOf(i) + "일";
		startDays = dayLabels;

		commentOptions = new String[2];
		commentOptions[0] = "댓글 포함";
		commentOptions[1] = "댓글 포함 안함";

		// All indices start at -1, so this shows the placeholders and the default comment label.
		refreshSelection();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 10 is the request code the make button uses when it starts the login screen.
		if (requestCode == 10) {
			// Any other result leaves the user on this screen.
			if (resultCode == RESULT_OK) {
				Intent i = new Intent(this, InstagramBookPhotoSelectActivity.class);
				i.putExtra("StartDate", this.startDate);
				i.putExtra("EndDate", this.endDate);
				i.putExtra("themeInfo", this.themeInfo);
				i.putExtra("configInfo", this.configInfo);
				i.putExtra("comment", this.includeComment);
				i.putExtra("Cover", this.coverId);
				// Unlike the already-logged-in path, the session comes from the extras of the
				// login result.
				i.putExtra("session", data.getStringExtra("session"));

				startActivity(i);
				finish();
				// Called after finish so the switch to photo selection has no transition
				// animation.
				overridePendingTransition(0, 0);
			}

		}
	}

	public void refreshSelection()
	{
		// Unset parts count as 0, so with no start year chosen any end year passes the checks
		// below.
		int start_y = startYearIndex != -1 ? parseNumberBefore(startYears[startYearIndex], "년") : 0;
		int finish_y = endYearIndex != -1 ? parseNumberBefore(endYears[endYearIndex], "년") : 0;
		int start_m = startMonthIndex != -1 ? parseNumberBefore(startMonths[startMonthIndex], "월") : 0;
		int finish_m = endMonthIndex != -1 ? parseNumberBefore(endMonths[endMonthIndex], "월") : 0;

		if (startYearIndex != -1)
			((TextView) findViewById(R.id.txtStartYear)).setText(startYears[startYearIndex]);
		else {
			((TextView) findViewById(R.id.txtStartYear)).setText("년도");
		}
		if (startMonthIndex != -1)
			((TextView) findViewById(R.id.txtStartMonth)).setText(startMonths[startMonthIndex]);
		else{
			((TextView) findViewById(R.id.txtStartMonth)).setText("월");
		}
		if (startDayIndex != -1)
			((TextView) findViewById(R.id.txtStartDay)).setText(startDays[startDayIndex]);
		else
			((TextView) findViewById(R.id.txtStartDay)).setText("일");

		// An end year before the start year clears the whole end date, since the end month and day
		// were chosen against that year.
		if ((endYearIndex != -1) && (finish_y >= start_y)) {
			((TextView) findViewById(R.id.txtEndYear)).setText(endYears[endYearIndex]);
		}
		else if ((endYearIndex != -1)&&(finish_y < start_y )) {
			((TextView) findViewById(R.id.txtEndYear)).setText("년도");
			endYearIndex = -1;
			((TextView) findViewById(R.id.txtEndMonth)).setText("월");
			endMonthIndex = -1;
			((TextView) findViewById(R.id.txtEndDay)).setText("일");
			endDayIndex = -1;
		}
		// An end month is kept if the years differ, or if it is not before the start month in the
		// same year; otherwise end month and day are cleared, e.g. start month 6 and end month 4
		// in one year.
		if ((endMonthIndex != -1)&&((finish_y != start_y) || ((finish_y == start_y)&& (finish_m >= start_m)))) {
			((TextView) findViewById(R.id.txtEndMonth)).setText(endMonths[endMonthIndex]);
		}
		else if ((endMonthIndex != -1)&&((finish_y == start_y)&& (finish_m < start_m))) {
			((TextView) findViewById(R.id.txtEndMonth)).setText("월");
			endMonthIndex = -1;
			((TextView) findViewById(R.id.txtEndDay)).setText("일");
			endDayIndex = -1;
		}
		// Runs after the clears above, so a day cleared there shows its placeholder.
		if (endDayIndex != -1){
			((TextView) findViewById(R.id.txtEndDay)).setText(endDays[endDayIndex]);
		}
		else {
			((TextView) findViewById(R.id.txtEndDay)).setText("일");
		}

		if (includeComment) {
			((TextView) findViewById(R.id.txtCommentOption)).setText("댓글 포함");
		}
		else {
			((TextView) findViewById(R.id.txtCommentOption)).setText("댓글 포함 안함");
		}
	}

	// Reads the number in front of a unit suffix, e.g. the year of a "2015년" label.
	public int parseNumberBefore(String str, String delim)
	{
		// indexOf gives -1 when the suffix is absent and substring then throws; every label built
		// in this class carries its suffix.
		return Integer.valueOf(str.substring(0, str.indexOf(delim))).intValue();
	}

	@Override
	public void onClick(View v) {
		getSharedPreferences("fenralix_photo", MODE_PRIVATE);
		AlertDialog.Builder builder;
		AlertDialog dialog;
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.txtStartYear:
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("년도 선택");
			builder.setItems(startYears, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int j) {
					// Resetting month and day to the first label means startMonthIndex is set
					// whenever startYearIndex is, which the end-month code relies on.
					startYearIndex = j;
					startMonthIndex = 0;
					startDayIndex = 0;
					refreshSelection();
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		case R.id.txtStartMonth:
			if (startYearIndex != -1) {
				// In the current year only months up to today's are offered: Time.month 4 gives
				// five labels, 1 to 5.
				if (parseNumberBefore(startYears[startYearIndex], "년") == today.year)
				{
					startMonths = new String[today.month+1];
					for(int i = 0; i< today.month+1;i++)
					{
						startMonths[i] = String.valueOf(i+1)+"월";
					}
				}
				else
					startMonths = monthLabels;
			}
			else {
				startMonths = monthLabels;
			}

			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("월 선택");
			builder.setItems(startMonths, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					startMonthIndex = i;
					refreshSelection();
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		case R.id.txtStartDay:
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("날짜 선택");
			builder.setItems(startDays, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					startDayIndex = i;
					refreshSelection();
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		case R.id.txtEndDay:
			// End days always use the full 1 to 31 list.
			endDays = dayLabels;
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("날짜 선택");
			builder.setItems(endDays, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					endDayIndex = i;
					refreshSelection();
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		case R.id.txtEndYear:
			// Kept so a cancelled dialog can restore the list the current endYearIndex refers to.
			final String[] prevYears = endYears;
			if (startYearIndex != -1) {
				// End years run from the start year up to today's year; a start year three below
				// today's gives four labels.
				endYears = new String[today.year - parseNumberBefore(startYears[startYearIndex], "년") + 1];
				for(int i =0;i<endYears.length;i++)
				{
					endYears[i] = String.valueOf(parseNumberBefore(startYears[startYearIndex], "년")+i)+"년";
				}
			}
			else {
				endYears = defaultYears;
			}

			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("년도 선택");
			builder.setItems(endYears, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int j) {
					endYearIndex = j;
					// A new end year invalidates any earlier end month and day.
					endMonthIndex = -1;
					endDayIndex = -1;
					if ((startYearIndex != -1)&&(endYearIndex != -1)) {
						// Same year as the start but not the current year: months from the start
						// month to 12, e.g. start month 5 gives 13 - 5 = 8 labels, 5 to 12.
						if (startYears[startYearIndex].equals(endYears[endYearIndex])&&parseNumberBefore(startYears[startYearIndex], "년")!=today.year) {
							endMonths =  new String[13-parseNumberBefore(startMonths[startMonthIndex], "월")];
							for(int i =0 ; i<endMonths.length;i++)
							{
								endMonths[i] = String.valueOf(parseNumberBefore(startMonths[startMonthIndex], "월")+i)+"월";
							}
						}
						else if(parseNumberBefore(startYears[startYearIndex], "년")==today.year){
							if(startMonthIndex!=-1){
								
								endMonths =  new String[today.month+1+1-parseNumberBefore(startMonths[startMonthIndex], "월")];
							}else
								endMonths =  new String[today.month+1];
							for(int i =0 ; i<endMonths.length;i++)
							{
								if(startMonthIndex!=-1)
									endMonths[i] = String.valueOf(parseNumberBefore(startMonths[startMonthIndex], "월")+i)+"월";
								else
									endMonths[i] = String.valueOf(i+1)+"월";
							}
						}
						else if(parseNumberBefore(endYears[endYearIndex], "년")==today.year){
							endMonths = new String[today.month+1];
							for(int i = 0; i< today.month+1;i++)
							{
								endMonths[i] = String.valueOf(i+1)+"월";
							}
						}
						else {
							endMonths = monthLabels;
						}
					}
					else if(parseNumberBefore(endYears[endYearIndex], "년")==today.year){
						endMonths = new String[today.month+1];
						for(int i = 0; i< today.month+1;i++)
						{
							endMonths[i] = String.valueOf(i+1)+"월";
						}
					}
					else {
						endMonths = monthLabels;
					}

					endDays = dayLabels;
					// Because the month index was cleared above, this defaults the end to the last
					// offered month and the last day label.
					if (endMonthIndex != -1) {
						if (endDayIndex == -1)
							endDayIndex = (endDays.length - 1);
					}
					else
					{
						endMonthIndex = (endMonths.length - 1);
						endDayIndex = (endDays.length - 1);
					}

					refreshSelection();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					// Restored so refreshSelection and make keep indexing the array the old
					// endYearIndex was picked from.
					endYears = prevYears;
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		case R.id.txtEndMonth:
			// Same month-range rules as after choosing an end year, recomputed because the start
			// may have changed since then.
			final String[] prevMonths = endMonths;
			if ((startYearIndex != -1)&&(endYearIndex != -1)) {
				if (startYears[startYearIndex].equals(endYears[endYearIndex])&&parseNumberBefore(startYears[startYearIndex], "년")!=today.year) {
					endMonths =  new String[13-parseNumberBefore(startMonths[startMonthIndex], "월")];
					for(int i =0 ; i<endMonths.length;i++)
					{
						endMonths[i] = String.valueOf(parseNumberBefore(startMonths[startMonthIndex], "월")+i)+"월";
					}
				}
				else if(parseNumberBefore(startYears[startYearIndex], "년")==today.year){
					if(startMonthIndex!=-1){
						
						endMonths =  new String[today.month+1+1-parseNumberBefore(startMonths[startMonthIndex], "월")];
					}else
						endMonths =  new String[today.month+1];
					for(int i =0 ; i<endMonths.length;i++)
					{
						if(startMonthIndex!=-1)
							endMonths[i] = String.valueOf(parseNumberBefore(startMonths[startMonthIndex], "월")+i)+"월";
						else
							endMonths[i] = String.valueOf(i+1)+"월";
					}
				}
				else if(parseNumberBefore(endYears[endYearIndex], "년")==today.year){
					endMonths = new String[today.month+1];
					for(int i = 0; i< today.month+1;i++)
					{
						endMonths[i] = String.valueOf(i+1)+"월";
					}
				}
				else {
					endMonths = monthLabels;
				}
			}
			else {
				endMonths = monthLabels;
			}

			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("월 선택");
			builder.setItems(endMonths, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					endMonthIndex = i;
					refreshSelection();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					// Restored for the same reason as the end-year list, since endMonthIndex
					// points into the earlier array.
					endMonths = prevMonths;
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		case R.id.txtCommentOption:
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("댓글 옵션");
			builder.setItems(commentOptions, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					// Position 0 is the first option, so any other position turns comments off.
					includeComment = (i == 0);
					refreshSelection();
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		case R.id.btnMake:
			// Refreshing first clears any end part that now falls before the start, so the check
			// below only sees valid selections.
			refreshSelection();
			if ((startYearIndex != -1) && (startMonthIndex != -1) && (startDayIndex != -1) && (endYearIndex != -1) && (endMonthIndex != -1) && (endDayIndex != -1)) {
				// Both dates are year.MM.dd with zero-padded month and day, e.g. month 3 and day 7
				// become 03 and 07.
				this.startDate = String.format("%d.%02d.%02d", new Object[]{Integer.valueOf(parseNumberBefore(startYears[startYearIndex], "년")), Integer.valueOf(parseNumberBefore(startMonths[startMonthIndex], "월")), Integer.valueOf(parseNumberBefore(startDays[startDayIndex], "일"))});
				this.endDate = String.format("%d.%02d.%02d", new Object[]{Integer.valueOf(parseNumberBefore(endYears[endYearIndex], "년")), Integer.valueOf(parseNumberBefore(endMonths[endMonthIndex], "월")), Integer.valueOf(parseNumberBefore(endDays[endDayIndex], "일"))});
				// Not logged in yet: log in first, onActivityResult continues to photo selection
				if(BookmarkStore.sessions.elementAt(4).count == 0)
				{
					Intent load = new Intent(this, InstagramLoginActivity.class);
					// Only the dates go to the login screen; theme, config, comment and cover are
					// added in onActivityResult once it returns OK.
					load.putExtra("BookMake", true);
					load.putExtra("StartDate", this.startDate);
					load.putExtra("EndDate", this.endDate);
					startActivityForResult(load, 10);
				}else{
					Intent i = new Intent(this, InstagramBookPhotoSelectActivity.class);
					i.putExtra("StartDate", this.startDate);
					i.putExtra("EndDate", this.endDate);
					i.putExtra("themeInfo", this.themeInfo);
					i.putExtra("configInfo", this.configInfo);
					i.putExtra("comment", this.includeComment);
					i.putExtra("Cover", this.coverId);
					// For an existing login, the session is read from the "fenralix_photo"
					// preferences. It is empty if the key is absent.
					i.putExtra("session", getSharedPreferences("fenralix_photo",MODE_PRIVATE).getString("account_instagram_session", ""));
					startActivity(i);
					finish();
				}
				// Applies to both branches and removes the animation to the login or photo screen.
				overridePendingTransition(0, 0);
			}
			else {
				// Shown when any of the six date parts is still unset after the refresh.
				new OkMessageDialog(this, "선택한 기간을 확인해 주세요.").show();
			}
			break;
		}
	}
}
