/*
 * Lists saved calendars in a horizontal gallery, where the user opens one for editing or starts a
 * new one. onCreate reads the saved list from CartStore and posts a message. The handler waits
 * until the gallery has a non-zero size, then builds the adapter with the gallery width, tracks
 * the selected position and picks the first item to show. Position 0 starts a new calendar and
 * position n opens calendars[n-1]. Editing starts with request code 11; a successful result
 * forwards the returned calendar to CalendarCoverActivity and closes this screen.
 */
package fenralix.app.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

import app.calendar.theme.CalendarGalleryAdapter;

import app.cart.CartStore;

import app.model.AppSettings;
import app.model.BookmarkStore;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.utils.OneFlingGallery;

public class CalendarSelectLargeActivity extends FenralixBaseActivity implements View.OnClickListener {
	/**
	 * Replaced in onCreate by the stored list; gallery position p above 0 corresponds to
	 * calendars[p-1].
	 */
	public ArrayList<AppSettings> calendars = new ArrayList<AppSettings>();;
	public OneFlingGallery gallery;
	public CalendarGalleryAdapter adapter;
	/**
	 * Updated by the selection listener and read by the prev, next and edit buttons.
	 */
	public int currentPosition = 0;
	
	public final Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// The adapter needs the gallery's measured width, so building it waits until layout
			// has given the gallery a size.
			if(gallery.getWidth() > 0 && gallery.getHeight() > 0){
				adapter = new CalendarGalleryAdapter(CalendarSelectLargeActivity.this, calendars);
				adapter.galleryWidth = gallery.getWidth();
				gallery.getHeight();
				gallery.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
				gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						currentPosition = position;
						
						View prevButton = findViewById(R.id.btnPrev);
						// Prev is hidden at the first item and next at the last; with a single
						// item both are hidden.
						if (position == 0) {
							prevButton.setVisibility(View.GONE);
						} else {
							prevButton.setVisibility(View.VISIBLE);
						}
						
						if (currentPosition == gallery.getCount() - 1) {
							findViewById(R.id.btnNext).setVisibility(View.GONE);
						} else {
							findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				
				// A non-negative "new_make" extra selects that position directly.
				if(getIntent().getIntExtra("new_make", -1) > -1){
					
					gallery.setSelection(getIntent().getIntExtra("new_make", -1));
				
				}else{
					
					// When saved calendars exist, the first saved one (position 1) is selected.
					// Otherwise the default cal_type of 11 gives position 0, the new-calendar
					// entry.
					if(calendars.size() > 0){
						gallery.setSelection(1);
					}else{
						int curCalType = getIntent().getIntExtra("cal_type", 11);
						gallery.setSelection(curCalType - 11);	
					}
				}
			}
			else {
				// the gallery has not been laid out yet, try again shortly
				handler.sendEmptyMessageDelayed(0, 50);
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
		
		setContentView(R.layout.calendarselectlarge);
		((TextView)findViewById(R.id.txtSelectPhotoBook)).setText("포토달력 상품을 선택해 주세요.");
		((TextView)findViewById(R.id.txtDetailTitle)).setText("포토달력");
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnPrev).setOnClickListener(this);
		findViewById(R.id.btnGoEdit).setOnClickListener(this);
		findViewById(R.id.btnChangeSamll).setOnClickListener(this);
		findViewById(R.id.btnGoPreview).setVisibility(View.GONE);
		
		// The list is read once per creation, with the database closed straight after.
		CartStore store = new CartStore(this);
		store.open();
		calendars = store.listPhotoBooks(-1);
		store.db.close();
		
		gallery = findViewById(R.id.gallery);
		
		// The first layout check runs 50 ms after onCreate; the handler reposts itself every 50 ms
		// until the gallery reports positive sizes.
		handler.sendEmptyMessageDelayed(0, 50);
		
		// Clears the static BookmarkStore list each time this screen is created.
		BookmarkStore.bookmarks.clear();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 11 with RESULT_OK is handled. The result must carry the edited calendar
		// under "CALENDAR", and NEW_MAKE is set on the forwarded intent.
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
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			onBackPressed();
		} else if (v.getId() == R.id.btnPrev) {
			Log.e("Calender", "CalendarSelect Large Activity : BtnPrev Clicked");
			// Both bounds checks keep the selection within 0..count-1.
			if (currentPosition > 0) {
				gallery.setSelection(currentPosition - 1);
			}
		} else if (v.getId() == R.id.btnNext) {
			Log.e("Calender", "CalendarSelect Large Activity : BtnNext Clicked");
			if (currentPosition < gallery.getCount() - 1) {
				gallery.setSelection(currentPosition + 1);
			}
		} else if (v.getId() == R.id.btnGoEdit) {
			Intent intent;
			// Position 0 builds a fresh AppSettings with fixed settings and clears the bookmarks
			// again before photo selection starts.
			if(currentPosition == 0){
				intent = new Intent(this, CalPhotoSelectMainActivity.class);
				AppSettings calendar = new AppSettings();
				calendar.version = 33;
				calendar.orientation = 16;
				calendar.folder = "mn_app_simple";
				calendar.defaultStep = 10;
				intent.putExtra("CALENDAR", calendar);
				BookmarkStore.bookmarks.clear();
			}else{
				intent = new Intent(this, CalendarCoverActivity.class);
				// For example, position 1 maps to calendars[0]. The full calendar is then reloaded
				// from the store, keyed by its lastModified value.
				AppSettings selected = calendars.get(currentPosition-1);
				
				CartStore store = new CartStore(this);
				store.open();
				AppSettings calendar = store.loadPhotoBook(selected.lastModified);
				store.db.close();
				
				intent.putExtra("CALENDAR", calendar);
			}
			
			// Both branches use request code 11, so onActivityResult handles either outcome the
			// same way.
			startActivityForResult(intent, 11);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			
		} else if (v.getId() == R.id.btnChangeSamll) {
			Intent intent = new Intent(this, CalendarSelectSmallActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through restartHome rather than returning to the previous activity.
		restartHome(4);
	}
}
