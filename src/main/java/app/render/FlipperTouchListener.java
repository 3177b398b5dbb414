/*
 * Turns horizontal swipes on a ViewFlipper into moves to the next or previous child, wrapping at
 * both ends. Each new index is reported to a PageChangeListener. onTouch records X on the down
 * event and compares it on the up event. showNext and showPrevious set the matching slide
 * animations, move the flipper and keep currentPage equal to the displayed child.
 */
package app.render;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import fenralix.app.R;

public class FlipperTouchListener implements View.OnTouchListener {
    public Context context;
    public ViewFlipper flipper;
    public float touchStartX;
    public int pageCount;
    public int currentPage;
    public PageChangeListener listener;

    public interface PageChangeListener {
        void onPageChanged(int index);
    }

    public FlipperTouchListener(Context context, ViewFlipper flipper) {
        this.context = context;
        this.flipper = flipper;

        // The listener is taken from the context only when that context implements
        // PageChangeListener.
        if (context instanceof PageChangeListener) {
            this.listener = (PageChangeListener) context;
        }

        this.currentPage = 0;
        this.touchStartX = 0;
        // The child count is read once here, so children added to the flipper later are not
        // counted.
        this.pageCount = flipper.getChildCount();

        // Reports the starting page 0 straight away.
        this.listener.onPageChanged(this.currentPage);
    }

    public void showNext() {
        flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_from_right));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_to_left));

        // With 3 pages, pages 0 and 1 advance normally. From page 2 the flipper jumps back to
        // child 0 instead of calling showNext.
        if (currentPage < pageCount - 1) {
            flipper.showNext();

            this.currentPage++;
            listener.onPageChanged(currentPage);
        } else {
            flipper.setDisplayedChild(0);
            this.currentPage = 0;

            listener.onPageChanged(0);
        }
    }

    public void showPrevious() {
        flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_from_left));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_to_right));

        if (currentPage > 0) {
            flipper.showPrevious();

            this.currentPage--;
            listener.onPageChanged(currentPage);
        } else {
            // Going back from page 0 wraps to the last child, which is index 2 when there are 3
            // pages.
            flipper.setDisplayedChild(pageCount - 1);

            this.currentPage = pageCount - 1;
            listener.onPageChanged(currentPage);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchStartX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float currentX = event.getX();
            // A leftward swipe, where the up X is smaller than the down X, goes forward. An
            // unchanged X, as in a tap, changes nothing.
            if (currentX < touchStartX) {
                showNext();
            } else if (currentX > touchStartX) {
                showPrevious();
            }
        }
        // Every event is consumed, so the view keeps receiving the events that lead to ACTION_UP.
        return true;
    }
}
