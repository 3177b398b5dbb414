/*
 * Shows one calendar theme passed in the "Design" extra: the inherited imageLoader displays the
 * image at design.fontName, the labels are filled and the size and wifi texts are hidden.
 * DetailLoadTask then builds the CalendarLoader off the UI thread. It keeps the BackgroundItem
 * entries whose size code belongs to the product and picks selectedItem. It then hands off to
 * PreviewImageLoader on the UI thread. Either use button returns the same theme with RESULT_OK,
 * and back returns RESULT_CANCELED; both finish without a transition animation.
 */
package fenralix.app.newcalendar.newcalendar_s8;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.calendar.BackgroundItem;
import app.calendar.CalendarLoader;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.newcalendar.CalendarTheme;

public class CalendarS8_DesignDetailViewActivity extends FenralixBaseActivity implements OnClickListener
{
	public int productType = 21;
	
	public CalendarTheme design;

	public ArrayList<BackgroundItem> designs = new ArrayList<BackgroundItem>();
	public BackgroundItem selectedItem = new BackgroundItem();

	public LinearLayout imageLayout;
	
	public ArrayList<BackgroundItem> allItems = new ArrayList<BackgroundItem>();
	public String designName = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_design_detail);
		
		// productType defaults to 21 and is used as an offset into StoragePaths arrays, so 21
		// reads index 0 and 25 reads index 4; design has no default and is dereferenced right
		// below.
		productType = getIntent().getIntExtra("Product", 21);
		design = (CalendarTheme)getIntent().getSerializableExtra("Design");

		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);

		((Button) findViewById(R.id.btnUse)).setOnClickListener(this);
		((Button) findViewById(R.id.btnBottomUse)).setOnClickListener(this);

		ImageView img = findViewById(R.id.imgMain);
		imageLoader.display(design.fontName, img, displayOptions);
		img.setAdjustViewBounds(true);

		((TextView) findViewById(R.id.txtTitle)).setText(design.thumbFile);
		((TextView) findViewById(R.id.txtImgCnt)).setText(design.title);
		((TextView) findViewById(R.id.txtSize)).setText("파일크기 " + design.ratio + "MB");
		((TextView) findViewById(R.id.txtDetail)).setText("");

		imageLayout = findViewById(R.id.layoutImage);
		
		// Compared with each item's size in doInBackground to choose selectedItem.
		designName = PageRenderer.lookupName(productType);

		// txtSize is filled above but hidden here, so the size text is never visible.
		findViewById(R.id.txtSize).setVisibility(View.GONE);
		findViewById(R.id.txtWifidesc).setVisibility(View.GONE);

		new DetailLoadTask().execute();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnUse:
		case R.id.btnBottomUse:
			Intent intent = new Intent();
			intent.putExtra("Design", design);
			// The caller's onActivityResult acts only on RESULT_OK and reads the "Design" extra
			// sent back here.
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(0, 0);
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, 0);
	}

	public class DetailLoadTask extends AsyncTask<Void, Void, Void>
	{
		public final CalendarS8_DesignDetailViewActivity outer = CalendarS8_DesignDetailViewActivity.this;
		public LoadingDialog progressDialog;

		@Override
		public void onPreExecute()
		{
			progressDialog = new LoadingDialog(CalendarS8_DesignDetailViewActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onPostExecute(Void result)
		{
			// Only a task that was not cancelled dismisses the dialog and starts the preview.
			if (!isCancelled())
			{
				progressDialog.dismiss();

				runOnUiThread(new PreviewImageLoader(this));
			}
		}

		@Override
		public Void doInBackground(Void... arg0)
		{
			CalendarLoader loader = new CalendarLoader(CalendarS8_DesignDetailViewActivity.this);

			// allItems is replaced by the loader's list, and designs is cleared so that a rerun
			// does not append duplicates.
			allItems = loader.bookConfigs;

			designs.clear();
			for (BackgroundItem it : allItems)
			{
				try
				{
					// An out-of-range productType throws inside the try, so the exception is
					// caught for each item and the loop goes on.
					if (StoragePaths.paperSizeCodesAlt[productType - 21].equals(it.size))
					{
						designs.add(it);
						// selectedItem is taken only while its name is still empty, so the first
						// item whose size code matches designName wins.
						if(selectedItem.name.equals("")) 
						{
							if (it.size.equals(designName))
							{
								selectedItem = it;
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return null;
		}
	}
}
