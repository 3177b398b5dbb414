/*
 * Shows saved calendars, plus two tiles for making a new one, as thumbnails in two horizontal rows
 * inside a wide container. onCreate loads the list from CartStore and posts one message. The
 * handler reads the display width, retrying every 50 ms while it is not positive. It then sizes
 * the container, clears both rows and inflates one item per saved calendar plus the two add tiles.
 * Each item is tagged with its index and wired to an ItemClickListener built with this activity.
 * Results for request code 11 are forwarded to CalendarCoverActivity.
 */
package fenralix.app.calendar;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.calendar.theme.ItemClickListener;

import app.cart.CartStore;

import app.model.AppSettings;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class CalendarSelectSmallActivity extends FenralixBaseActivity implements View.OnClickListener {
	public ArrayList<AppSettings> calendars = new ArrayList<AppSettings>();
	/**
	 * Set by the handler before any thumbnail is scaled; both scaleTo methods size their output
	 * from it.
	 */
	public int screenWidth;
	/**
	 * Index 0 is the first row and index 1 the second; the add tiles always go to the second row.
	 */
	public int[] boardLayoutIds = new int[] {
			R.id.layoutAlbumBoard1, 
			R.id.layoutAlbumBoard2, 
		};
	
	public final Handler handler = new Handler(new Handler.Callback() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		@Override
		public boolean handleMessage(android.os.Message msg) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE); 
			Display display = wm.getDefaultDisplay();
			
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			
			// retry until the display reports a usable width
			if (width <= 0) {
				// Returning after the repost means the next message runs the whole layout again.
				handler.sendEmptyMessageDelayed(0, 50);
				return false;
			}
			
			screenWidth = width;
			
			LinearLayout targetLayout;

			LinearLayout layoutWidth = findViewById(R.id.layoutWidth);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutWidth.getLayoutParams();
			// Example with screenWidth 1080: up to 2 calendars gives 1080+540=1620; with 5
			// calendars, ceil(3/2.0)=2 adds 2160, giving 3780.
			if(calendars.size() <= 2) 
				params.width = screenWidth + ((int)((float)screenWidth/2.0f));
			else 
				params.width = screenWidth + ((int)((float)screenWidth/2.0f)) + (int)(screenWidth * (float)(Math.ceil((calendars.size() - 2)/2.0)));
			layoutWidth.setLayoutParams(params);
			
			// Both rows are emptied first so that another run does not duplicate items.
			for(int no = 0; no < boardLayoutIds.length; no++) {
				((LinearLayout)findViewById(boardLayoutIds[no])).removeAllViews();
			}
			
			// The loop runs size+2 times. The last two indices are the add tiles, and both go to
			// the second row.
			for(int i=0; i<calendars.size()+2; i++){
				
				if(i >= calendars.size()){
					targetLayout = findViewById(boardLayoutIds[1]);
				}else{
					// Saved items 0 and 1 go to the first row; from index 2 on, odd indices go to
					// the second row and even ones to the first. With 5 calendars, row 0 gets 0,
					// 1, 2, 4 and row 1 gets 3.
					if(i >= 2 && i % 2 != 0)
						targetLayout = findViewById(boardLayoutIds[1]);
					else
						targetLayout = findViewById(boardLayoutIds[0]);
				}
				
				View view = getLayoutInflater().inflate(R.layout.photobookselectsmall_item, null);
				
				TextView txtName = view.findViewById(R.id.txtBookTitle);
				TextView txtDetail = view.findViewById(R.id.txtBookDetail);
				ImageView imgTemplate = view.findViewById(R.id.imgTemplate);
				
				// Left padding is 1/32 of the screen width, e.g. 1080 gives 33.
				int margin = (int) (screenWidth/32.f);
				// Index size is the standard add tile, priced with code 11. Index size+1 is the
				// mini tile, priced with code 33.
				if(i == calendars.size()){
					imgTemplate.setImageBitmap(scaleToLarge(BitmapFactory.decodeResource(getResources(), R.drawable.calendar_add_btn)));
					txtName.setText("탁상 스탠다드 12 + 3개월");
					txtDetail.setText(PageRenderer.formatPrice(PageRenderer.getCalendarPrice(CalendarSelectSmallActivity.this, 11, 1)) + "원");
				} else if (i == calendars.size()+1) {
					imgTemplate.setImageBitmap(scaleToSmall(BitmapFactory.decodeResource(getResources(), R.drawable.calendar_mini_add_btn)));
					txtName.setText("탁상 미니 12 + 3개월");
					txtDetail.setText(PageRenderer.formatPrice(PageRenderer.getCalendarPrice(CalendarSelectSmallActivity.this, 33, 1)) + "원");
				} else{
					AppSettings calendar = calendars.get(i);
					// The thumbnail file is named after the calendar's lastModified value and is
					// loaded at size 512.
					Bitmap bitmap = AppUtils.loadBitmap(String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(calendar.lastModified)), 512);
					
					// Version 11 gets the large scaling; every other version gets the small one.
					if (calendar.version == 11)
						bitmap = scaleToLarge(bitmap);
					else 
						bitmap = scaleToSmall(bitmap);
							
					imgTemplate.setImageBitmap(bitmap);
					txtName.setText(calendar.name);
					txtDetail.setText((calendar.version == 11) ? "탁상 스탠다드" : "탁상 미니");
				}
				
				view.setPadding(margin, 0, 0, 0);
				
				// The add tiles are inserted at positions 0 and 1 of the second row, ahead of
				// saved items added there earlier. With 5 calendars, row 1 ends up as standard
				// tile, mini tile, item 3.
				if(i == calendars.size()){
					targetLayout.addView(view, 0);
				}else if(i == calendars.size()+1){
					targetLayout.addView(view, 1);
				}else{
					targetLayout.addView(view);
				}
				
				// The tag tells the shared listener which item was tapped; tags size and size+1
				// are the add tiles.
				view.setTag(i);
				view.setOnClickListener(new ItemClickListener(CalendarSelectSmallActivity.this));
			}
			
			return true;
		}
	});

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photobookselectsmall);
		((TextView)findViewById(R.id.txtSelectPhotoBook)).setText("포토달력 상품을 선택해 주세요.");
		((TextView)findViewById(R.id.txtDetailTitle)).setText("포토달력");
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnChangeLarge).setOnClickListener(this);
		
		CartStore store = new CartStore(this);
		store.open();
		calendars = store.listPhotoBooks(-1);
		store.db.close();
		
		handler.sendEmptyMessage(0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 11) {
			AppSettings calendar = (AppSettings)data.getSerializableExtra("CALENDAR");
			
			Intent intent = new Intent(this, CalendarCoverActivity.class);
			intent.putExtra("CALENDAR", calendar);
			intent.putExtra("NEW_MAKE", true);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns to the large selection screen and finishes this one with no animation.
		Intent intent = new Intent(this, CalendarSelectLargeActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		// Both buttons lead to the same place as back.
		if(v.getId() == R.id.btnBack) {
			intent = new Intent(this, CalendarSelectLargeActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if(v.getId() == R.id.btnChangeLarge) {
			intent = new Intent(this, CalendarSelectLargeActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}
	
	/**
	 * The width is 22/35 of the screen and the height keeps the aspect ratio. With 1080, width is
	 * 678, and a 512x512 source becomes 678x678. The source is recycled, so the caller must not
	 * use it afterwards.
	 */
	public final Bitmap scaleToLarge(Bitmap source) { 
		int smallWidth = (int) (screenWidth / 35.0f * 22.0f);
		float ratio = ((float)smallWidth) / ((float)source.getWidth());
		int smallHeight = (int) (source.getHeight() * ratio);
		Bitmap result = Bitmap.createScaledBitmap(source, smallWidth, smallHeight, false); 
		
		source.recycle(); 
		return result; 
	}
	
	public final Bitmap scaleToSmall(Bitmap source) { 
		// At 11/35, a 1080 screen gives a width of 339, about half the large size.
		int smallWidth = (int) (screenWidth / 35.0f * 11.0f);
		float ratio = ((float)smallWidth) / ((float)source.getWidth());
		int smallHeight = (int) (source.getHeight() * ratio);
		Bitmap result = Bitmap.createScaledBitmap(source, smallWidth, smallHeight, false); 
		
		source.recycle(); 
		return result; 
	}
}
