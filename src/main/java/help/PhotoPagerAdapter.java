/*
 * Supplies one PhotoBookPageFragment for each page of a ViewPager that shows a PhotoBookData, with
 * the page count fixed at construction. When a fragment more than one step from the current item
 * is destroyed, it is removed from its fragment manager. getItemPosition serves as the hook that
 * refreshes a page's layout or clears its image selection.
 */
package help;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import fenralix.app.drag.NewPhotoBookImageCell;
import fenralix.app.newphotobook.PhotoBookPageFragment;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    public int pageCount;
    public Context context;
    public ViewPager viewPager;
    public PhotoBookData bookData;
    public List<WeakReference<View>> pageViews = new ArrayList<>();
    public boolean isFirstLoad = true;

    public PhotoPagerAdapter(FragmentManager fm, int pageCount, Context context, PhotoBookData product, ViewPager viewPager) {
        // With this behavior only the current page's fragment is moved to the resumed state; the
        // others stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pageCount = pageCount;
        this.bookData = product;
        this.context = context;
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        PhotoBookPageFragment fragment = new PhotoBookPageFragment(this.context, position, this.bookData, this.viewPager);
        // A weak reference does not keep the view alive. One entry is added on each getItem call.
        pageViews.add(new WeakReference<>(fragment.rootView));
        return fragment;
    }

    // Pages more than one step away from the current item are removed from the fragment manager.
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // With current item 5, position 7 or 3 gives a distance of 2, and the fragment is removed
        // at once with commitNow. Position 6 or 4 is left to the superclass alone.
        int diff = position - this.viewPager.getCurrentItem();
        if (diff >= 2 || diff <= -2) {
            Fragment fragment = (Fragment) object;
            FragmentManager fm = fragment.getFragmentManager();
            if (fm != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(fragment);
                transaction.commitNow();
            }
        }
        super.destroyItem(container, position, object);
    }

    // Always -1, so every page is recreated on a data change.
    @Override
    public int getItemPosition(Object object) {
        if (object != null) {
            if (isFirstLoad) {
                ((PhotoBookPageFragment) object).refreshLayout();
            } else {
                PhotoBookPageFragment fragment = (PhotoBookPageFragment) object;
                NewPhotoBookImageCell selectedCell = fragment.selectedImageCell;
                // A selected cell is deselected: its state and the fragment's pending selection go
                // to 0, the cell's second sibling view and the resize border are hidden, and the
                // reference is cleared.
                if (selectedCell != null) {
                    selectedCell.selectedState = 0;
                    fragment.pendingSelection = 0;
                    ((FrameLayout) selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
                    fragment.resizeBorderImage.setVisibility(View.GONE);
                    fragment.selectedImageCell = null;
                }
            }
        }
        return -1;
    }
}
