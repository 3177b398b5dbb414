/*
 * ViewPager adapter that creates one StickerEditPageFragment for each position below pageCount.
 * Its getItemPosition answer makes every notifyDataSetChanged rebuild all pages. destroyItem also
 * removes far-away fragments from their FragmentManager before the usual teardown.
 */
package app.sticker.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import fenralix.app.longsticker.StickerEditPageFragment;

public class StickerPagerAdapter extends FragmentStatePagerAdapter {
    public Context context;
    public int pageCount;
    public ViewPager viewPager;
    public List<WeakReference<View>> viewRefs = new ArrayList();
    public boolean fragmentsLive = true;

    public StickerPagerAdapter(FragmentManager fm, int pageCount, Context context, ViewPager viewPager) {
        super(fm);
        this.pageCount = pageCount;
        this.context = context;
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        StickerEditPageFragment frag = new StickerEditPageFragment(this.context, position);
        // One empty weak reference is appended per fragment creation, so the list grows each time
        // a page is recreated, and this code never fills it.
        this.viewRefs.add(new WeakReference((View) null));
        return frag;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object != null) {
            StickerEditPageFragment page = (StickerEditPageFragment) object;
            // With fragmentsLive false the page is not refreshed but is still rebuilt, because -1
            // is PagerAdapter.POSITION_NONE.
            if (this.fragmentsLive) {
                page.refreshPage();
            }
        }
        return -1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Fragments more than one page away from the current page are removed
        int relativePosition = position - this.viewPager.getCurrentItem();
        // Example: with current item 3, position 5 gives 2 and is removed outright. Position 4
        // gives 1 and is only handed to the superclass.
        if (relativePosition > 1 || relativePosition < -1) {
            Fragment frag = (Fragment) object;
            FragmentManager manager = frag.getFragmentManager();
            manager.beginTransaction().remove(frag).commit();
        }
        super.destroyItem(container, position, object);
    }
}
