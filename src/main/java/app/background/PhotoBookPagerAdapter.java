/*
 * Feeds a ViewPager with count PhotoBookPageFragment pages, all built over the same Project,
 * ViewPager and selectable flag. getItemPosition always returns POSITION_NONE, so each
 * notifyDataSetChanged() makes the pager drop its fragments and rebuild them through getItem.
 * Before that, showAll decides whether each fragment is laid out again or loses its cell
 * selection. Only the current fragment is resumed.
 */
package app.background;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.Project;

public class PhotoBookPagerAdapter extends FragmentStatePagerAdapter {
    public Context context;
    public int count;
    public Project photos;
    public ViewPager viewPager;
    // true 이면 페이지를 다시 배치하고, false 이면 선택된 셀의 선택 상태를 해제한다.
    public boolean showAll = true;
    public boolean selectable = false;

    public PhotoBookPagerAdapter(FragmentManager fm, int numPages, Context ctx, Project bookPath, ViewPager pager, boolean clickDisable) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        count = numPages;
        photos = bookPath;
        context = ctx;
        viewPager = pager;
        // The clickDisable argument is stored as selectable and handed to every new fragment.
        selectable = clickDisable;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object != null) {
            if (showAll) {
                PhotoBookPageFragment pe = (PhotoBookPageFragment) object;
                pe.layoutPage();
            }
            else {
                PhotoBookPageFragment pf = (PhotoBookPageFragment) object;
                if(pf.selectedCell != null) {
                    pf.selectedCell.cellMode = 0;
                    pf.pendingAction = 0;
                    // Assumes the selected cell sits in a FrameLayout whose second child is the
                    // overlay hidden here.
                    FrameLayout vg = (FrameLayout) pf.selectedCell.getParent();
                    View dv = vg.getChildAt(1);
                    dv.setVisibility(View.GONE);
                    pf.frameBar.setVisibility(View.GONE);
                    pf.controlBar.setVisibility(View.GONE);
                    pf.resizeBorderImage.setVisibility(View.GONE);
                    // Clearing selectedCell last lets the lines above still reach it and its
                    // parent.
                    pf.selectedCell = null;
                }

            }
        }
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        PhotoBookPageFragment pbf = new PhotoBookPageFragment(context, position, photos, viewPager, selectable);
        return pbf;
    }

}
