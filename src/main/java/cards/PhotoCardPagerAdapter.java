/*
 * Supplies PhotoCardPageFragment instances to a ViewPager, one for each position below count. The
 * screen changes count and then calls refresh. getItemPosition answers POSITION_NONE for every
 * fragment, so each notifyDataSetChanged drops and rebuilds all pages. While bCalling is true,
 * each live fragment first refreshes itself.
 */
package cards;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fenralix.app.photocard.PhotoCardPageFragment;

/**
 * Pager over the photo card edit pages; count is set when the adapter is built and changed by the
 * screen when cards are added or removed.
 */
public class PhotoCardPagerAdapter extends FragmentStatePagerAdapter {
    public Context context;
    public int count;
    /**
     * When false, refresh still rebuilds the pages but no longer calls refreshPage on the existing
     * fragments.
     */
    public boolean bCalling = true;
    public ViewPager viewPager;

    public PhotoCardPagerAdapter(FragmentManager fragmentManager, int count, Context context, ViewPager viewPager) {
        super(fragmentManager);
        this.count = count;
        this.context = context;
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls this whenever it needs a page it does not hold; each call makes a new
        // fragment.
        return new PhotoCardPageFragment(context, position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is redrawn and re-created on notifyDataSetChanged.
        if (object != null && bCalling) {
            ((PhotoCardPageFragment) object).refreshPage();
        }
        return POSITION_NONE;
    }

    /**
     * Update count before calling this, because the pager reads getCount during the change.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
