/*
 * Supplies a ViewPager with one OutputPageFragment per page, each built from the shared
 * DesignState and the pager. Only the current fragment is resumed. A page more than one step from
 * the current item is also removed from its FragmentManager when it is destroyed. getItemPosition
 * always reports the page as gone, so every data-set change makes the pager rebuild its pages.
 * Before that, each existing fragment either re-renders or, when reloadEnabled is off, clears its
 * selected cell.
 */
package app.layoutchange;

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

import fenralix.app.output.OutputPageFragment;

public class OutputPagerAdapter extends FragmentStatePagerAdapter
{

	public int count;

	public DesignState designState;
	public Context context;
	public ViewPager pager;
	public boolean reloadEnabled = true;
	/**
	 * Holds the root view of each created fragment weakly, so the list does not keep views alive.
	 * Every getItem call adds an entry.
	 */
	public List<WeakReference<View>> weakViews = new ArrayList<WeakReference<View>>();
	public OutputPagerAdapter (FragmentManager fragmentManager, int numPage,
			Context context, DesignState designState, ViewPager pager)
	{
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.count = numPage;
		this.designState = designState;
		this.context = context;
		this.pager = pager;

	}
	
	@Override
	public Fragment getItem(int position)
	{
		OutputPageFragment frag = new OutputPageFragment(
				context, position, designState, pager);
		OutputPagerAdapter.this.weakViews.add(new WeakReference<View>(frag.rootView));
		
		return frag;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		// Remove fragments that are more than one page away from the current one
		int currentPosition = position - pager.getCurrentItem();
		// With current item 4, positions 3 to 5 go only to the base class, while 2 or 6 are also
		// removed explicitly.
		if (currentPosition > 1 || currentPosition < -1) {
			Fragment fragment = (Fragment) object;
			FragmentManager manager = fragment.getFragmentManager();
			if (manager != null) {
				FragmentTransaction trans = manager.beginTransaction();
				trans.remove(fragment);
				trans.commit();
			}
		}
		super.destroyItem(container, position, object);
		
	}

	@Override
	public int getItemPosition(Object object)
	{
		if (object != null) {
			if (reloadEnabled) {
				((OutputPageFragment) object).renderPage();
			} else {
				
				final OutputPageFragment frag = ((OutputPageFragment) object);
				
				// Resets the cell's selected state and pendingIndex and hides child 1 of its
				// parent frame before dropping the selection.
				if (frag.selectedCell != null) {
					frag.selectedCell.selected = 0;
					frag.pendingIndex = 0;
					((FrameLayout) frag.selectedCell.getParent()).getChildAt(1)
							.setVisibility(View.GONE);
					
					frag.selectedCell = null;
				}
				
			}
			
		}
		// -1 is POSITION_NONE, so the pager treats this fragment as gone and recreates the page.
		return -1;
	}

	@Override
	public int getCount ()
	{
		// Fixed at construction; later changes to the design's pages do not change it.
		return count;
	}
}
