/*
 * ViewPager listener that marks the current page's indicator: each id in indicatorIds is looked up
 * in the activity and set selected with full alpha, or unselected at 0.4.
 */
package design;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page indicator of a guide pager: the indicator view of the shown page (indicatorIds, one per
 * page) is selected and opaque, the others unselected and faded.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    public final Activity activity;
    public final int[] indicatorIds;

    public PageChangeListener(Activity activity, int[] indicatorIds) {
        this.activity = activity;
        this.indicatorIds = indicatorIds;
        // Marks page 0 at once, so the activity's layout must already be set; ids not found are
        // skipped.
        onPageSelected(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A position beyond the array leaves every indicator faded.
        for (int i = 0; i < indicatorIds.length; i++) {
            View view = activity.findViewById(indicatorIds[i]);
            if (view == null) continue;
            view.setSelected(i == position);
            view.setAlpha(i == position ? 1f : 0.4f);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
