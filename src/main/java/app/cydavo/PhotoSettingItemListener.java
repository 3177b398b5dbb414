/*
 * On page selection, clears pending animations on photoGallery and has the activity show that
 * page. It then hides the previous button on the first page and the next button on the last.
 */
package app.cydavo;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.cydavo.CydaVoPhotoSettingActivity;

public class PhotoSettingItemListener implements AdapterView.OnItemSelectedListener {
	
	public final CydaVoPhotoSettingActivity activity;
	public PhotoSettingItemListener(CydaVoPhotoSettingActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		activity.photoGallery.clearDisappearingChildren();
		activity.photoGallery.clearAnimation();
		activity.showPage(position);
		
		// Both buttons are made visible first. With a pageCount of 1, position 0 hides both.
		activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
		if (position == 0)
			activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
		if (position == activity.pageCount -1)
			activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
}
