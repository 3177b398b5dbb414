/*
 * Feeds a ViewPager with one card-editing fragment per position, up to count. Because
 * getItemPosition always reports -1, a data-change notification makes the pager rebuild every
 * page, and each old fragment is refreshed first while bCalling is true. destroyItem also removes,
 * in its own transaction, any fragment lying more than one page from the current item.
 */
package app.photocard.model;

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

import fenralix.app.transparentphotocard.CardEditPageFragment;

public class PhotoCardPagerAdapter extends FragmentStatePagerAdapter {
    public Context context;
    public int count;
    public boolean bCalling = true;
    public ViewPager viewPager;
    public List<WeakReference<View>> pageViews = new ArrayList();
    
    public PhotoCardPagerAdapter(final FragmentManager fragmentManager, final int count, final Context context, final ViewPager viewPager) {
        super(fragmentManager);
        this.count = count;
        this.context = context;
        this.viewPager = viewPager;
    }
    
    @Override
    public int getCount() {
        return this.count;
    }
    
    @Override
    public Fragment getItem(final int n) {
        final CardEditPageFragment fragment = new CardEditPageFragment(this.context, n);
        // Each call appends a weak reference to null, so the list grows with every fragment
        // created and is not indexed by position.
        this.pageViews.add(new WeakReference<View>(null));
        return fragment;
    }
    
    @Override
    public int getItemPosition(final Object o) {
        if (o != null) {
            final CardEditPageFragment fragment = (CardEditPageFragment)o;
            if (this.bCalling) {
                fragment.refreshPage();
            }
        }
        // -1 is PagerAdapter.POSITION_NONE, which tells the pager this fragment no longer has a
        // position and must be replaced.
        return -1;
    }
    
    @Override
    public void destroyItem(final ViewGroup viewGroup, final int n, final Object o) {
        final int n2 = n - this.viewPager.getCurrentItem();
        // fragments more than one page away from the current one are dropped
        if (n2 > 1 || n2 < -1) {
            final Fragment fragment = (Fragment)o;
            final FragmentManager fragmentManager = fragment.getFragmentManager();
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
        super.destroyItem(viewGroup, n, o);
    }
}
