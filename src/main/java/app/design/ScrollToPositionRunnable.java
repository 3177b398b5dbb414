/*
 * A Runnable that scrolls the activity's categoryScroll horizontally to x = position ×
 * selectedIndex, with y = 0, then sets autoScroll to false. For example, position 120 and
 * selectedIndex 3 scroll to x = 360.
 */
package app.design;

import fenralix.app.magnet.MagnetDesignSelectActivity;

public class ScrollToPositionRunnable implements Runnable {
    private final MagnetDesignSelectActivity activity;

    private final int position;

    public ScrollToPositionRunnable(MagnetDesignSelectActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        this.activity.categoryScroll.scrollTo(this.position * this.activity.selectedIndex, 0);
        this.activity.autoScroll = false;
    }
}
