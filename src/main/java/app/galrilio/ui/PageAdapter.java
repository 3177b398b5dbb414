/*
 * Supplies the ViewPager with one GalriLioPageFragment per position over a shared Book, for
 * pageCount positions. Fragments more than one page from the current one are also removed from
 * their fragment manager when destroyed. getItemPosition returns -1, PagerAdapter's
 * POSITION_UNCHANGED, so a data change keeps each page and only refreshes it or clears its
 * selection.
 */
package app.galrilio.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import fenralix.app.galrilio.GalriLioPageFragment;
import fenralix.app.drag.GalriLioImageCell;

public class PageAdapter extends FragmentStatePagerAdapter {
    public Context context;
    public Book book;
    public int pageCount;
    public ViewPager pager;
    /**
     * Weak references to each new fragment's root view, so this list does not keep those views
     * alive.
     */
    public List<WeakReference<View>> viewRefs = new ArrayList<WeakReference<View>>();
    /**
     * When true, getItemPosition refreshes each page's layout; when false, it clears the page's
     * selected image.
     */
    public boolean enabled = true;

    @Override
    public int getCount() {
        return pageCount;
    }

    public PageAdapter(FragmentManager fm, int pageCount, Context context, Book book, ViewPager pager) {
        // Only the page on screen is resumed; the other pages stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pageCount = pageCount;
        this.book = book;
        this.context = context;
        this.pager = pager;
    }

    @Override
    public Fragment getItem(int position) {
        GalriLioPageFragment fragment =
                new GalriLioPageFragment(context, position, book, pager);
        viewRefs.add(new WeakReference<View>(fragment.rootView));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
        // Destroying position 5 while 2 is shown gives 3, more than one step away.
        int index = position - pager.getCurrentItem();
        // Pages more than one step away from the current one are removed from the fragment manager.
        if (index > 1 || index < -1) {
            Fragment fragment = (Fragment) obj;
            FragmentManager fragmentManager = fragment.getFragmentManager();
            if (fragmentManager != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
            }
        }
        super.destroyItem(viewGroup, position, obj);
    }

    @Override
    public int getItemPosition(Object object) {
        if (object != null) {
            GalriLioPageFragment fragment = (GalriLioPageFragment) object;
            if (enabled) {
                fragment.refreshLayout();
            } else if (fragment.selectedImage != null) {
                // Clearing the selection also hides the second child of the cell's parent and the
                // resize border, so no selection marks are left.
                GalriLioImageCell image = fragment.selectedImage;
                image.selectedState = 0;
                fragment.pendingSelection = 0;
                ((FrameLayout) image.getParent()).getChildAt(1).setVisibility(View.GONE);
                fragment.resizeBorderImage.setVisibility(View.GONE);
                fragment.selectedImage = null;
            }
        }
        return -1;
    }
}
