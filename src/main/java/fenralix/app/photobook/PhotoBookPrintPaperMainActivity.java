/*
 * Lets the user pick a print paper for the cover size given under "CoverSize" (default 3),
 * starting from the index passed as a string under "PrintPaper". Each row shows one paper type
 * with a button. Tapping a button, the back button or the system back key all end the screen with
 * RESULT_OK and the chosen index as a string, so the screen never returns a cancel result.
 */
package fenralix.app.photobook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import app.render.PageRenderer;
import app.render.StoragePaths;

public class PhotoBookPrintPaperMainActivity extends FenralixBaseActivity implements View.OnClickListener {

	public int selectedIndex;
	public int coverSize = 3;
	public String coverName = "";
	public String orientation;

	public ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.photobook_printpaper_main);

		// coverName and orientation are derived from coverSize and used only by getCount to decide
		// how many rows to show.
		coverSize = getIntent().getIntExtra("CoverSize", coverSize);
		coverName = PageRenderer.getSizeLabel4(coverSize);
		orientation = PageRenderer.getPatternLetter(coverSize);
		// The index arrives as a string; Integer.valueOf throws if it is missing or not numeric.
		selectedIndex = Integer.valueOf(getIntent().getStringExtra("PrintPaper"));

		findViewById(R.id.btnBack).setOnClickListener(this);

		listView = findViewById(R.id.layoutList);

		PaperTypeAdapter themeAdapter = new PaperTypeAdapter();

		listView.setAdapter(themeAdapter);
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnBack) {

			returnSelection();
		}
	}

	@Override
	public void onBackPressed() {
		returnSelection();
	}

	/**
	 * Returns the selected print paper to the caller
	 */
	public final void returnSelection() {
		// Uses the same key and string form as the row button, so the caller reads both results
		// the same way.
		Intent intent = new Intent();
		intent.putExtra("PrintPaper", String.valueOf(selectedIndex));
		setResult(RESULT_OK, intent);
		finish();
	}

	public class PaperTypeAdapter extends BaseAdapter {
		public LayoutInflater inflater;

		public PaperTypeAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * This method returns the number of print paper options.
		 * The total number from StoragePaths is reduced by 1 unless the cover is 8x8 with pattern "H", 10x10 or 12x12.
		 */
		@Override
		public int getCount() {
			int cnt = 0;
			cnt = StoragePaths.highGlossOptions.length;

			// For example, if highGlossOptions held three entries, an "8x8" cover with orientation
			// "V" gets two rows and the premium row at position 2 is not shown, while "10x10"
			// keeps all three.
			if ((! coverName.equals("8x8") || ! orientation.equals("H")) && ! coverName.equals("10x10") && ! coverName.equals("12x12")) {
				cnt--;
			}
			return cnt;
		}

		@Override
		public Object getItem(int position) {
			// Rows are identified only by position, which getItemId returns unchanged.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Rows are recycled through convertView, so every text and image below is set
				// again on each call.
				convertView = inflater.inflate(R.layout.photobook_printpaper_main_item, null);
			}

			ImageView imgTheme = convertView.findViewById(R.id.imgTheme);
			TextView paperType = convertView.findViewById(R.id.paperType);
			TextView paperPrice = convertView.findViewById(R.id.paperPrice);
			TextView paperDetail = convertView.findViewById(R.id.paperDetail);

			// glossy paper
			if (position == 0) {
				imgTheme.setBackgroundResource(R.drawable.img_paper01);
				paperType.setText("고급유광지");
				paperPrice.setText("");
				paperDetail.setText("화사하고 밝은 느낌의 용지");
			}
			// matte paper
			else if (position == 1) {
				imgTheme.setBackgroundResource(R.drawable.img_paper02);
				paperType.setText("고급무광지");
				paperPrice.setText("");
				paperDetail.setText("빛반사가 적고 은은한 느낌의 용지");
			}
			// premium paper
			else if (position == 2) {
				imgTheme.setBackgroundResource(R.drawable.img_paper03);
				paperType.setText("프리미엄");
				paperPrice.setText("(+" + PageRenderer.getCoverOptionPrice(PhotoBookPrintPaperMainActivity.this, coverSize, 2) + "원)");
				paperDetail.setText("친환경 고급용지로 풍부한 색상\n재현력이 돋보입니다.");
			}

			Button btnPrintPaper = convertView.findViewById(R.id.btnPrintPaper);

			String btnString = "";
			if (position == selectedIndex) {
				btnString = "선택용지";
			}
			else {
				btnPrintPaper.setBackgroundResource(R.drawable.btn_black);
				btnString = "사용하기";
			}

			btnPrintPaper.setText(btnString);

			// The tag holds the row position as an Integer; the click handler unboxes it into
			// selectedIndex and returns it the same way returnSelection does.
			btnPrintPaper.setTag(position);

			btnPrintPaper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedIndex = (int) v.getTag();
					Intent intent = new Intent();
					intent.putExtra("PrintPaper", String.valueOf(selectedIndex));
					setResult(RESULT_OK, intent);
					finish();
				}
			});

			return convertView;
		}
	}
}
