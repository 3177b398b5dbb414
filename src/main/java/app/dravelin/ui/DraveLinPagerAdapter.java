/*
 * Pager adapter that creates one DraveLinPageFragment per position, for pageCount positions. Only
 * the current fragment is resumed. destroyItem also removes fragments lying more than one page
 * from the current item. getItemPosition returns POSITION_NONE for every page, so a data-set
 * change makes the pager rebuild all pages; before that it either lays the page out again or
 * clears the page's selected cell.
 */
package app.dravelin.ui;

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

import fenralix.app.dravelin.BookDocument;
import fenralix.app.dravelin.DraveLinPageFragment;

public class DraveLinPagerAdapter extends FragmentStatePagerAdapter {
  public int pageCount;
  public BookDocument listener;
  public Context context;
  
  public ViewPager viewPager;
  
  /**
   * Chooses what getItemPosition does to each page before it is rebuilt: lay it out again (true)
   * or clear its selection (false).
   */
  public boolean recycleViews = true;
  public List<WeakReference<View>> cachedViews = new ArrayList<WeakReference<View>>();
  
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		int currentItem = viewPager.getCurrentItem();
		int diff = position - currentItem;
		// With current item 3, position 5 gives diff 2, so its fragment is removed here first;
		// position 4 gives diff 1 and goes straight to super.
		if (diff > 1 || diff < -1) {
			Fragment screen = (Fragment) object;
			FragmentManager manager = screen.getFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.remove(screen);
			transaction.commit();
		}
		
		super.destroyItem(container, position, object);
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE for every object makes the pager drop and recreate each page on
		// notifyDataSetChanged.
		int result = -1; // POSITION_NONE
			
		if (object != null) {
			if( recycleViews) {
				DraveLinPageFragment frg = (DraveLinPageFragment) object;
				frg.layoutPage();
			}
			else {
				DraveLinPageFragment frg = (DraveLinPageFragment) object;
				
				// clear the selected cell
				if(frg.selectedCell != null) {
					frg.selectedCell.touchAction = 0;
					frg.pendingTagState = 0;
					FrameLayout parent = (FrameLayout)frg.selectedCell.getParent();
					// Assumes the selected cell's parent is a FrameLayout with at least three
					// children and hides the one at index 2.
					parent.getChildAt(2).setVisibility(View.GONE);
					frg.resizeBorderImage.setVisibility(View.GONE);
					frg.selectedCell = null;
					frg.controlBar.setVisibility(View.GONE);
				}		
				
			}
		} 
		
		return result;
	}
  
  public DraveLinPagerAdapter(FragmentManager fm, int _pageCount, Context _context, BookDocument _listener, ViewPager _viewPager)
  {
	  super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	  
	  pageCount = _pageCount;
	  listener = _listener;
	  context = _context;
	  viewPager = _viewPager;
  }
  
  @Override
  public int getCount() {
    return pageCount;
  }
  
  @Override
  public Fragment getItem(int position) {
	  DraveLinPageFragment page = new DraveLinPageFragment(context, position, listener, viewPager);
	  // Records page.rootView as it is right after construction. One weak entry is added per call,
	  // and it does not keep the view alive.
	  cachedViews.add(new WeakReference<View>(page.rootView));
	  return page;
	  
  }
}
