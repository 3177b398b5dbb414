/*
 * ViewPager adapter that builds one PhotoBookEditFragment per page of an InstagramBook, for a
 * fixed page count. Each fragment receives the context, its position, the book data, the pager and
 * the singlePage flag. Fragments more than one page away from the current item are removed with
 * their own transaction. getItemPosition serves as a hook that refreshes each live page, or clears
 * its cell selection, whenever the pager re-checks positions.
 */
package book;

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

import fenralix.app.drag.InstagramBookImageCell;
import fenralix.app.instagrambook.InstagramBook;
import fenralix.app.instagrambook.PhotoBookEditFragment;

public class BookPagerAdapter extends FragmentStatePagerAdapter {
    public InstagramBook bookData;
    public Context context;
    /**
     * Set once in the constructor; getCount returns it unchanged.
     */
    public int pageCount;
    public ViewPager viewPager;
    /**
     * Weak references, so this list does not keep page views alive. This adapter only appends to
     * it.
     */
    public List<WeakReference<View>> pageViews = new ArrayList();
    /**
     * Chooses what getItemPosition does: true refreshes the page, false drops the page's selected
     * cell and its editing controls.
     */
    public boolean interactive = true;
    public boolean singlePage = false;

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
        // Example: with current item 3, position 5 gives distance 2, so the fragment is removed
        // here. Position 4 gives distance 1 and only reaches super.destroyItem.
        int distance = position - this.viewPager.getCurrentItem();
        if (distance > 1 || distance < -1) {
            Fragment fragment = (Fragment) obj;
            FragmentManager fm = fragment.getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
        // This runs in every case, after any explicit removal above.
        super.destroyItem(viewGroup, position, obj);
    }

    @Override
    public int getItemPosition(Object obj) {
        if (obj != null) {
            // ViewPager calls this for each live fragment during notifyDataSetChanged, so the
            // refresh or the clearing below happens once per page on each such call.
            if (this.interactive) {
                ((PhotoBookEditFragment) obj).refreshPage();
            } else {
                // In non-interactive mode, the selected cell's modes are reset to 0. The second
                // child of its parent FrameLayout and the fragment's frame bar, control bar and
                // resize border are hidden, and the selection is cleared. A page with no selected
                // cell is untouched.
                PhotoBookEditFragment editFragment = (PhotoBookEditFragment) obj;
                InstagramBookImageCell cell = editFragment.selectedCell;
                if (cell != null) {
                    cell.interactionMode = 0;
                    editFragment.pendingMode = 0;
                    ((FrameLayout) cell.getParent()).getChildAt(1).setVisibility(View.GONE);
                    editFragment.frameBar.setVisibility(View.GONE);
                    editFragment.controlBar.setVisibility(View.GONE);
                    editFragment.resizeBorderImage.setVisibility(View.GONE);
                    editFragment.selectedCell = null;
                }
            }
        }
        // -1 is PagerAdapter.POSITION_UNCHANGED, so every fragment keeps its position and none is
        // recreated by a data-set change.
        return -1;
    }

    public BookPagerAdapter(FragmentManager fm, int pageCount, Context context, InstagramBook instagramBook, ViewPager viewPager, boolean singlePage) {
        // Only the current page's fragment is resumed; the others stay at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pageCount = pageCount;
        this.context = context;
        this.bookData = instagramBook;
        this.viewPager = viewPager;
        this.singlePage = singlePage;
    }


    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public Fragment getItem(int pos) {
        // Each call makes a fresh fragment for the given position.
        PhotoBookEditFragment fragment = new PhotoBookEditFragment(this.context, pos, this.bookData, this.viewPager, this.singlePage);
        this.pageViews.add(new WeakReference(fragment.rootView));
        return fragment;
    }
}
