/*
 * Supplies one GalriLioPageFragment per page to a ViewPager, built from its position, the shared
 * Book and the pager. destroyItem also removes from the fragment manager any fragment more than
 * one page from the current item, before the base class handles it. getItemPosition returns -1
 * (POSITION_UNCHANGED), so pages keep their fragments on notifyDataSetChanged. Before returning,
 * it refreshes the fragment's layout, or clears its cell selection when clearOnDestroy is false.
 */
package app.galrilio.layoutchange;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.galrilio.ui.Book;
import fenralix.app.galrilio.GalriLioPageFragment;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment pager adapter for the edit pages
 * Each page is a GalriLioPageFragment
 */
public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    public Context context;
    public Book layoutInfo;
    /**
     * Fixed at construction and returned by getCount.
     */
    public int pageCount;
    public boolean clearOnDestroy = true;
    public ViewPager viewPager;
    public List<WeakReference<View>> weakViews = new ArrayList<WeakReference<View>>();
    public PhotoPagerAdapter(FragmentManager fm, int pageCount, Context context, Book layout, ViewPager viewPager) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the shown page resumed; its neighbours
        // stay only started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pageCount = pageCount;
        this.layoutInfo = layout;
        this.context = context;
        this.viewPager = viewPager;
    }
    @Override
    public Fragment getItem(int position) {
        GalriLioPageFragment fragment = new GalriLioPageFragment(context, position, layoutInfo, viewPager);
        // Each getItem call appends one weak reference, so recreated pages add new entries.
        weakViews.add(new WeakReference<View>(fragment.rootView));
        return fragment;
    }
    @Override
    public int getCount() {
        return pageCount;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove fragments that are more than 1 page away from current
        int diff = position - viewPager.getCurrentItem();
        if (diff > 1 || diff < -1) {
            Fragment fragment = (Fragment) object;
            FragmentManager manager = fragment.getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // A null object skips both branches and still reports POSITION_UNCHANGED.
        if (object != null) {
            if (clearOnDestroy) {
                ((GalriLioPageFragment) object).refreshLayout();
            } else {
                GalriLioPageFragment fragment = (GalriLioPageFragment) object;
                // Deselect any selected cell
                if (fragment.selectedImage != null) {
                    // Resets both selection fields and hides the cell frame's second child and the
                    // resize border, so no stale selection shows when the page comes back.
                    fragment.selectedImage.selectedState = 0;
                    fragment.pendingSelection = 0;
                    ((FrameLayout) fragment.selectedImage.getParent()).getChildAt(1).setVisibility(View.GONE);
                    fragment.resizeBorderImage.setVisibility(View.GONE);
                    fragment.selectedImage = null;
                }
            }
        }
        // -1 is PagerAdapter.POSITION_UNCHANGED, so existing fragments stay at their positions.
        return -1;
    }
}
