/*
 * Handles page changes in the ImageZoomViewerAiroActivity gallery. It records the new index in the
 * activity's position field and clears leftover gallery animation. It then hides the prev or next
 * button at either end and redraws the adapter.
 */
package fenralix.app.gallery;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;

public class AiroPageSelectListener implements android.widget.AdapterView.OnItemSelectedListener {

	public final ImageZoomViewerAiroActivity activity;
	
	public AiroPageSelectListener(ImageZoomViewerAiroActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
	{
	
		this.activity.position = position;

       	this.activity.gallery.clearDisappearingChildren();
       	this.activity.gallery.clearAnimation();
       	
		View prevButton = this.activity.findViewById(R.id.btnGoPrev);
		View nextButton = this.activity.findViewById(R.id.btnGoNext);
		
		// Both buttons are reset to visible first, so a button hidden at one end reappears when
		// the user moves inward. With a single image, both stay hidden.
		prevButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		
		if(position == 0)
			prevButton.setVisibility(View.GONE);
		if(position == activity.imageList.size() - 1)
			nextButton.setVisibility(View.GONE);
		
       	this.activity.adapter.notifyDataSetChanged();
       	
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

		
	}
	
	
}
