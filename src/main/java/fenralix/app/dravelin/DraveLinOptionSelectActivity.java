/*
 * Lets the user choose book options (child, cover type, page count, paper, two extra flags and a
 * date range) before moving on to photo selection. onCreate reads the design and product from the
 * intent, loads the child list and date range from the shared application data, restores earlier
 * choices when asked to, and wires the controls to onClick. Each selection dialog or date picker
 * writes to this activity's fields and then calls refreshView, which redraws all labels and the
 * price from those fields. The make button packs the fields into a BookDocument for the next
 * screen, and back returns to design selection with the current product.
 */
package fenralix.app.dravelin;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.upload.OkMessageDialog;
import app.upload.SelectOptionDialog;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.MainApplication;
import fenralix.app.galrilio.BookData;
import app.render.PageRenderer;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DraveLinOptionSelectActivity extends FenralixBaseActivity implements View.OnClickListener
{
	public BookData design;
	/**
	 * Cover type numbered from 1 and kept equal to productIndex + 1, so product 1 selects the
	 * first entry of productNames.
	 */
	public int product;
	public BookTemplate option = new BookTemplate();
	public String kidNames[];
	public int selectedKid = 0;
	public boolean think = true;
	public boolean portfolio = true;
	public String productNames[] = new String[] {"하드커버", "소프트커버"};
	public int productIndex = 0;
	public String pageCountNames[] = new String[] {"24P", "48P"};
	/**
	 * 0 means 24 pages and 1 means 48; the price and doc.fontSize both derive the count from this
	 * index.
	 */
	public int pageCountIndex = 0;
	public String paperNames[] = new String[] {"유광 용지", "무광 용지"};
	public int paperIndex = 1;
	/**
	 * Digit strings beginning with yyyyMMdd; onCreate overwrites both from the shared data and the
	 * date pickers rewrite them in 14-digit form.
	 */
	public String startDate = "20150107130001";
	public String endDate = "20161109130001";
	/**
	 * Parsed forms of startDate and endDate; the pickers compare and change these, then regenerate
	 * the strings from them.
	 */
	public Time startTime;
	public Time endTime;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dravelin_option_select);

		design = (BookData)getIntent().getSerializableExtra("Design");
		product = getIntent().getIntExtra("Product", 1);
		// Product 1 maps to index 0 and product 2 to index 1; refreshView indexes productNames
		// with this, so other values throw there.
		productIndex = product-1;

		option = MainApplication.getInstance().kidsData;

		// Earlier choices are restored only when this flag is set, and the extras' fallbacks
		// (paper 0, flags false) differ from the field defaults (paper 1, flags true).
		if(getIntent().getBooleanExtra("From_Select", false))
		{
			selectedKid = getIntent().getIntExtra("SelKid", 0);
			pageCountIndex = getIntent().getIntExtra("SelPageCnt", 0);
			paperIndex = getIntent().getIntExtra("SelPaper", 0);
			think = getIntent().getBooleanExtra("Think", false);
			portfolio = getIntent().getBooleanExtra("Portfolio", false);
		}

		// The list must not be empty, because refreshView reads kidNames[selectedKid].
		kidNames = new String[option.assets.size()];

		for(int i = 0; i < kidNames.length; i++)
		{
			kidNames[i] = option.assets.get(i).name;
		}

		// Both strings must start with at least eight digits, or parseInt below throws.
		startDate = option.category;
		endDate = option.description;

		Time today = new Time();
		today.setToNow();

		startTime = new Time();
		// Characters 0-4 give the year, 4-6 the month and 6-8 the day; the month is decremented
		// because Time months start at 0, so "03" becomes 2, and the clock fields are zeroed.
		startTime.set(Integer.parseInt(startDate.substring(6, 8)),
				Integer.parseInt(startDate.substring(4, 6)) - 1,
				Integer.parseInt(startDate.substring(0, 4)));

		endTime = new Time();
		endTime.set(Integer.parseInt(endDate.substring(6, 8)),
				Integer.parseInt(endDate.substring(4, 6)) - 1,
				Integer.parseInt(endDate.substring(0, 4)));

		((TextView)findViewById(R.id.btnBack)).setOnClickListener(this);
		((TextView)findViewById(R.id.txtKidSel)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.layoutStartDate)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.layoutEndDate)).setOnClickListener(this);

		((TextView)findViewById(R.id.txtProduct)).setOnClickListener(this);
		((TextView)findViewById(R.id.txtPageNum)).setOnClickListener(this);
		((TextView)findViewById(R.id.txtPaper)).setOnClickListener(this);
		((Button)findViewById(R.id.btnMake)).setOnClickListener(this);

		((CheckBox)findViewById(R.id.chkThink)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored in the field only; refreshView pushes the value back into the box.
				think = ((CheckBox)v).isChecked() ? true : false;
			}
		});
		((CheckBox)findViewById(R.id.chkPortfolio)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				portfolio = ((CheckBox)v).isChecked() ? true : false;
			}
		});

		refreshView();
	}

	@Override
	public void onBackPressed()
	{
		// The current product, which the cover dialog may have changed, is handed back; finish
		// removes this screen and the zero transition suppresses animation.
		Intent intent = new Intent(this, DraveLinDesignSelectActivity.class);
		intent.putExtra("Product", product);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Rebuilds every label and the price from the fields, so a handler that changes a field only
	 * needs to call this once afterwards.
	 */
	public void refreshView()
	{
		((CheckBox)findViewById(R.id.chkThink)).setChecked(think);
		((CheckBox)findViewById(R.id.chkPortfolio)).setChecked(portfolio);

		((TextView)findViewById(R.id.txtKidSel)).setText(kidNames[selectedKid]);
		((TextView)findViewById(R.id.txtProduct)).setText(productNames[productIndex]);
		((TextView)findViewById(R.id.txtPageNum)).setText(pageCountNames[pageCountIndex] + "ages");
		((TextView)findViewById(R.id.txtPaper)).setText(paperNames[paperIndex]);

		// Index 0 prices 24 pages and index 1 prices 48; the pattern groups thousands, so 12345
		// shows as 12,345.
		int price = PageRenderer.getCoverPrice(this, product, 24 + pageCountIndex * 24);
		DecimalFormat format = new DecimalFormat("#,##0");
		((TextView)findViewById(R.id.txtPrice)).setText(format.format(price) + "원");

		((TextView)findViewById(R.id.txtStartYear)).setText(startTime.year + "년");
		((TextView)findViewById(R.id.txtStartMonth)).setText((startTime.month + 1) + "월");
		((TextView)findViewById(R.id.txtStartDay)).setText(startTime.monthDay + "일");
		((TextView)findViewById(R.id.txtEndYear)).setText(endTime.year + "년");
		((TextView)findViewById(R.id.txtEndMonth)).setText((endTime.month + 1) + "월");
		((TextView)findViewById(R.id.txtEndDay)).setText(endTime.monthDay + "일");
	}

	@Override
	public void onClick(View v)
	{
		SelectOptionDialog dialog;

		switch(v.getId())
		{
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnMake:
			// fontSize gets 24 or 48 from the page index, selectedIndex the paper index and
			// pageNumber the chosen kid's index, next to the date strings and design.
			BookDocument doc = new BookDocument();
			doc.pageStyle = product;
			doc.fontSize = pageCountIndex == 0 ? 24 : 48;
			doc.selectedIndex = paperIndex;
			doc.pageNumber = selectedKid;
			doc.startDate = startDate;
			doc.endDate = endDate;
			doc.theme = design;
			doc.title = design.fontStyle;
			doc.momWriter = option.name;
			doc.writer = option.assets.get(selectedKid).name;
			
			Intent intent = new Intent(this, DraveLinPhotoSelectActivity.class);
			intent.putExtra("DraveLin", doc);
			intent.putExtra("Think", think);
			intent.putExtra("Portfolio", portfolio);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			break;
		case R.id.txtKidSel:
			dialog = new SelectOptionDialog(this, kidNames, selectedKid);
			dialog.title = "아이 선택";
			dialog.show();
			// The choice is applied only if the dialog reports selected, so dismissing without a
			// pick keeps the old value; the other option cases follow the same pattern.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					SelectOptionDialog dialog = (SelectOptionDialog)dialogInterface;
					if(dialog.selected) {
						selectedKid = dialog.selectedIndex;
						refreshView();
					}
				}
			});
			break;
		case R.id.txtProduct:
			dialog = new SelectOptionDialog(this, productNames, productIndex);
			dialog.title = "커버타입 선택";
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					SelectOptionDialog dialog = (SelectOptionDialog)dialogInterface;
					if(dialog.selected) {
						productIndex = dialog.selectedIndex;
						// Keeps product in step with the index so the price, the BookDocument and
						// onBackPressed all see the new cover type.
						product = productIndex + 1;
						refreshView();
					}
				}
			});
			break;
		case R.id.txtPageNum:
			dialog = new SelectOptionDialog(this, pageCountNames, pageCountIndex);
			dialog.title = "페이지수 선택";
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					SelectOptionDialog dialog = (SelectOptionDialog)dialogInterface;
					if(dialog.selected) {
						pageCountIndex = dialog.selectedIndex;
						refreshView();
					}
				}
			});
			break;
		case R.id.txtPaper:
			dialog = new SelectOptionDialog(this, paperNames, paperIndex);
			dialog.title = "용지 선택";
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					SelectOptionDialog dialog = (SelectOptionDialog)dialogInterface;
					if(dialog.selected) {
						paperIndex = dialog.selectedIndex;
						refreshView();
					}
				}
			});
			break;
		case R.id.layoutStartDate:
			// The picker opens on the current start date; Calendar and Time both count months from
			// 0, so the month passes through unchanged.
			Calendar cal = Calendar.getInstance();
			cal.set(startTime.year, startTime.month, startTime.monthDay);
			DatePickerDialog dialog1 = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth,
					new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month, int day) {
					try {
						Time targetTime = new Time();
						targetTime.set(day, month, year);
						// before is strict, so a start equal to the end date is rejected with a
						// message and startTime stays as it was.
						if(targetTime.before(endTime))
						{
							startTime.set(targetTime);
						}
						else
						{
							OkMessageDialog d = new OkMessageDialog(DraveLinOptionSelectActivity.this, 
									"시작일은 종료일보다 늦을수 없습니다.");
							d.show();
						}
						// Rebuilt even after a rejection, from the unchanged startTime; because
						// the clock fields are zero the string ends in six zeros, so month index 2
						// and day 5 give ...0305000000.
						startDate = String.format("%d%02d%02d%02d%02d%02d",
                                startTime.year,
		        				startTime.month + 1,
				                startTime.monthDay,
				                startTime.hour,
				                startTime.minute,
				                startTime.second);
						refreshView();
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			// Shows only the spinners and clears the window background around the Holo dialog.
			dialog1.getDatePicker().setCalendarViewShown(false);
			dialog1.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog1.show();
			break;
		case R.id.layoutEndDate:
			Calendar cal2 = Calendar.getInstance();
			cal2.set(endTime.year, endTime.month, endTime.monthDay);
			DatePickerDialog dialog2 = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth,
					new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month, int day) {
					try {
						Time targetTime = new Time();
						targetTime.set(day, month, year);
						// Unlike the start picker, an end date equal to the start is accepted,
						// since only a strictly earlier date fails before.
						if(targetTime.before(startTime))
						{
							OkMessageDialog d = new OkMessageDialog(DraveLinOptionSelectActivity.this, 
									"종료일은 시작일보다 앞설수 없습니다.");
							d.show();
						}
						else
						{
							endTime.set(targetTime);
						}
						// Regenerated from endTime whether or not the pick was accepted, in the
						// same 14-digit form as startDate.
						endDate = String.format("%d%02d%02d%02d%02d%02d",
										endTime.year,
										endTime.month + 1,
										endTime.monthDay,
										endTime.hour,
										endTime.minute,
										endTime.second);
						refreshView();
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}, cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH));
			dialog2.getDatePicker().setCalendarViewShown(false);
			dialog2.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog2.show();
			break;
		}
	}
}
