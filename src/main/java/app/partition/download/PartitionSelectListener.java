/*
 * Keeps the product selection screen in step with the chosen item. It records the index, shows
 * that product's name, and hides the previous or next page button at the first or last position.
 */
package app.partition.download;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.photoprint.partition.ProductPartitionSelectActivity;

public class PartitionSelectListener implements AdapterView.OnItemSelectedListener {

    public final ProductPartitionSelectActivity activity;

    public PartitionSelectListener(ProductPartitionSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {
        activity.productIndex = position;
        // A position past the end of productNames falls back to index 0, so the label lookup below
        // stays in range.
        if(position >= activity.productNames.length) activity.productIndex = 0;
        activity.productLabel.setText(activity.productNames[activity.productIndex]);
        activity.gallery.clearDisappearingChildren();
        activity.gallery.clearAnimation();
        // Both buttons are shown first, then hidden at the ends. With a single product, position 0
        // is both first and last, so both buttons end up hidden.
        activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
        if(position == 0) activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
        if(position == activity.productNames.length - 1) activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
