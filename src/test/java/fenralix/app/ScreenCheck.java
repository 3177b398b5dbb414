/*
 * faults(Activity) and faults(Dialog) take the window's decor view and pass it to one walk over
 * the view tree. The walk prints every visible view, collects size, place and contrast faults, and
 * gathers the enabled clickable controls it found. Only after the walk does the touch check run,
 * dispatching a down and a cancel at each control's centre through the decor view, so the views
 * must already be laid out and the main looper must be under Robolectric's control. An empty
 * returned list means nothing failed.
 */
package fenralix.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What a person sees of a screen: each shown view's place and size, and the faults that keep a control from them
 * (0 px, off the window, not reached by a finger's touch at its centre, no image or word, text in its background's
 * colour). Rows that a list or scroll view has scrolled out of its window are not faults.
 */
public final class ScreenCheck {

    /**
     * Holds only static checks; it is never instantiated.
     */
    private ScreenCheck() {
    }

    /** The faults of a screen's shown views (empty when a person can use them all); prints each view's place and size. */
    public static List<String> faults(Activity screen) {
        System.out.println("== " + screen.getClass().getName());
        return faults(screen.getWindow().getDecorView());
    }

    /** The faults of a dialog's shown views; prints each view's place and size. */
    public static List<String> faults(Dialog dialog) {
        System.out.println("== " + dialog.getClass().getName());
        return faults(dialog.getWindow().getDecorView());
    }

    private static List<String> faults(View root) {
        List<String> faults = new ArrayList<>();
        // The window is the decor view's own size at 0,0, and views are placed by their in-window
        // location, so the two compare directly.
        Rect window = new Rect(0, 0, root.getWidth(), root.getHeight());
        List<View> controls = new ArrayList<>();
        // window is passed twice: while shown is that same object, the view has no scrolling
        // ancestor, which walk tests by identity.
        walk(root, window, window, "", faults, controls);
        for (View control : controls) {
            // Touches run only after the whole walk, so a press never disturbs views that are
            // still to be walked.
            if (!touched(root, control)) faults.add(name(control) + ": not reached by a touch at its centre");
        }
        return faults;
    }

    /** place: where the view's nearest scrolling parent shows its content (the window when none). */
    private static void walk(View view, Rect window, Rect shown, String indent, List<String> faults, List<View> controls) {
        // An invisible or gone view and its whole subtree are skipped, neither printed nor
        // checked.
        if (view.getVisibility() != View.VISIBLE) return;
        Rect at = onScreen(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + name(view) + text + " " + at.left + "," + at.top + " " + view.getWidth() + "x" + view.getHeight());
        // This is an identity test, since shown becomes a different Rect once a scrolling ancestor
        // is passed; for example, a row at top 900 in a list showing 100..700 does not intersect
        // it and raises no fault.
        boolean inView = shown == window || Rect.intersects(at, shown); // rows a scrolling parent scrolled out are not shown
        // Views with no id, no click listener and no text are printed but never faulted.
        boolean used = view.getId() != View.NO_ID || view.hasOnClickListeners()
                || view instanceof TextView && ((TextView) view).length() > 0;
        if (inView && used) {
            // Zero size is tested first and excludes the later branches; for example, a 0x48 view
            // with a listener is reported here and is not queued for the touch test.
            if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                faults.add(name(view) + text + ": " + view.getWidth() + "x" + view.getHeight() + " px");
            } else if (shown == window && !window.contains(at)) { // in a scrolling parent, a finger scrolls it in
                faults.add(name(view) + text + ": off the screen at " + at.toShortString() + " (window " + window.toShortString() + ")");
            } else if (view.hasOnClickListeners() && view.isEnabled()) {
                if (noImageOrWord(view)) faults.add(name(view) + ": a button with no image or word");
                controls.add(view);
            }
            // Contrast is checked whatever the size and place checks found.
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                int ink = ((TextView) view).getCurrentTextColor();
                Integer paper = background(view);
                // Ink alpha below 64 fails on its own; otherwise a known background is needed. For
                // example, ink 0x777777 on paper 0x808080 gives a distance of 9+9+9=27, under 60,
                // so it is a fault.
                if (Color.alpha(ink) < 64 || paper != null && distance(ink, paper) < 60) {
                    faults.add(name(view) + text + ": text in its background's colour");
                }
            }
        }
        if (!(view instanceof ViewGroup)) return;
        // Children inherit the shown rectangle unless this group scrolls.
        Rect inner = shown;
        if (scrolls(view)) {
            // A scroller narrows shown to its own rectangle clipped to the one above. When the two
            // don't meet, it becomes an empty rectangle at its top-left corner. Since shown is no
            // longer window below this point, off-window checks stop for all descendants.
            inner = new Rect(at);
            if (!inner.intersect(shown)) inner = new Rect(at.left, at.top, at.left, at.top);
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), window, inner, indent + "  ", faults, controls);
    }

    /**
     * Lists the containers whose children may lie outside the window by design; any other group
     * passes its shown rectangle on unchanged.
     */
    private static boolean scrolls(View view) {
        return view instanceof AdapterView || view instanceof RecyclerView || view instanceof ScrollView
                || view instanceof HorizontalScrollView || view instanceof ViewPager
                || view instanceof androidx.core.widget.NestedScrollView;
    }

    /**
     * Uses the location in the window, not on the screen, so it matches the window Rect built from
     * the decor view's size.
     */
    private static Rect onScreen(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return new Rect(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight());
    }

    /**
     * Returns false as soon as anything visible is found: a background of any kind, an ImageView's
     * drawable, a compound drawable, text, or a group with children.
     */
    private static boolean noImageOrWord(View view) {
        if (view.getBackground() != null) return false;
        if (view instanceof ImageView) return ((ImageView) view).getDrawable() == null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            for (Drawable side : text.getCompoundDrawables()) if (side != null) return false;
            return text.length() == 0;
        }
        // An empty ViewGroup has nothing to show; any other non-image, non-text view is not
        // reported.
        return view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 0;
    }

    /** The colour behind a view: its own or its nearest parent's plain colour (null: a picture or none known). */
    private static Integer background(View view) {
        // Climbs through View parents until it reaches a parent that is not a View.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            Drawable back = v.getBackground();
            // Only a nearly opaque plain colour (alpha above 200) is taken as the background
            // colour.
            if (back instanceof ColorDrawable && Color.alpha(((ColorDrawable) back).getColor()) > 200) {
                return ((ColorDrawable) back).getColor();
            }
            // Any other background, such as an image or a translucent colour, ends the search with
            // unknown, so the contrast test then checks alpha only.
            if (back != null) return null;
        }
        return null;
    }

    /**
     * Sums the differences of the red, green and blue channels, from 0 to 765; alpha is ignored.
     */
    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /** A finger down at the control's centre, held past the tap timeout, then lifted off (cancelled): is it (or a view in it) pressed? */
    private static boolean touched(View root, View control) {
        Rect at = onScreen(control);
        float x = at.exactCenterX(), y = at.exactCenterY();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        // Idling the looper past the tap timeout lets the framework's delayed press take effect,
        // since a view inside a scrolling container only becomes pressed after that delay.
        ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + 10, TimeUnit.MILLISECONDS);
        // pressed searches the control's whole subtree, so a press that lands on a child still
        // counts.
        boolean pressed = pressed(control);
        // A cancel rather than an up, so no click fires and the screen stays as it was for the
        // next control.
        MotionEvent cancel = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0);
        root.dispatchTouchEvent(cancel);
        // Both events are recycled once they have been dispatched.
        down.recycle();
        cancel.recycle();
        return pressed;
    }

    private static boolean pressed(View view) {
        if (view.isPressed()) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (pressed(group.getChildAt(i))) return true;
        }
        return false;
    }

    private static String name(View view) {
        String type = view.getClass().getSimpleName();
        // With an id, the name carries the resource name from AppHost.idName, so a fault points at
        // its layout entry.
        return view.getId() == View.NO_ID ? type : AppHost.idName(view) + " " + type;
    }
}
