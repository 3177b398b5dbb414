/*
 * Supplies the calendar editor's ViewPager with one CalendarPageFragment per page, each built on
 * demand with the shared context, listener and pager. Only the current fragment is resumed.
 * getItemPosition works as a refresh hook: on notifyDataSetChanged, each live fragment is either
 * laid out again or has its cell selection cleared, depending on refreshable.
 */
package app.calendar.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fenralix.app.drag.CalendarImageCell;
import fenralix.app.newcalendar.CalendarPageFragment;

/**
 * 캘린더 편집 액티비티 ViewPager 어댑터.
 */
public class CalendarPagerAdapter extends FragmentStatePagerAdapter {

    public CalendarProject pageListener;
    public Context context;
    /**
     * Fixed at construction; the pager only picks up a new value after a data-set change
     * notification.
     */
    public int pageCount;
    public ViewPager viewPager;
    public boolean refreshable = true;

    public CalendarPagerAdapter(FragmentManager fragmentManager, int pageCount, Context context,
                                CalendarProject pageListener, ViewPager pager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pageCount = pageCount;
        this.pageListener = pageListener;
        this.context = context;
        this.viewPager = pager;
    }

    @Override
    public int getItemPosition(Object object) {
        // refreshable 이면 페이지를 다시 배치하고, 아니면 선택된 셀을 해제한다.
        if (object != null) {
            if (refreshable) {
                ((CalendarPageFragment) object).layoutPage();
            } else {
                CalendarImageCell selectedCell = ((CalendarPageFragment) object).selectedCell;
                // Clearing the selection hides the cell's second child overlay and the resize
                // border, so no stale selection UI remains.
                if (selectedCell != null) {
                    ((CalendarPageFragment) object).selectedCell.selectState = 0;
                    ((CalendarPageFragment) object).pendingState = 0;
                    ((FrameLayout) ((CalendarPageFragment) object).selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
                    ((CalendarPageFragment) object).resizeBorderView.setVisibility(View.GONE);
                    ((CalendarPageFragment) object).selectedCell = null;
                }
            }
        }
        // -1 is PagerAdapter.POSITION_UNCHANGED, so a refresh never removes or recreates fragments
        // and only the side effects above happen.
        return -1;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built each time the pager needs this position, including after
        // FragmentStatePagerAdapter has destroyed it off screen.
        return new CalendarPageFragment(context, position, pageListener, viewPager);
    }
}
