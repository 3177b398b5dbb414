/*
 * Tracks one gesture at a time on the edit view's selected entity, using the MODE_ values as
 * states. update() stores each sample in current. On the first down sample it takes the selected
 * entity, picks pinch, resize, rotate or drag, and snapshots the start point, scale and angle in
 * begin(). On later samples transform() writes currentScaleX/Y and currentAngle relative to that
 * snapshot. A sample with isDown false goes to finish(), which reports to the listener and returns
 * to MODE_NONE. A drag changes no geometry here; only the listener's start and end calls see it.
 */
package fenralix.app.stick;

import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * Touch gestures for the sticker edit view. The view copies each touch sample (up to 20 fingers)
 * into the shared arrays and calls update(). A finger on the selected sticker's body drags it; a
 * finger on its resize or rotate handle, or two fingers, scale or turn it. The view hears about a
 * drag when it starts and when it ends (moveSelected), and about a scale or turn when it ends
 * (resetSelectedPosition), so it can write the new geometry to the page.
 */
public class MultiTouchController<T extends EditableEntity> {

    /** What the edit view offers to the controller. */
    public interface MultiTouchListener<T> {
        T getSelectedEntity();

        /** True if the point is on the entity's resize handle. */
        boolean selectAtPoint(TouchPointInfo point, Object entity);

        /** True if the point is on the entity's rotate handle. */
        boolean selectAtDelta(TouchPointInfo point, Object entity);

        /** A drag starts (first call) or ends (second call) at the point. */
        void moveSelected(Object entity, TouchPointInfo point);

        /** A scale or turn gesture ends; the entity's current scale and angle hold the result. */
        void resetSelectedPosition(Object entity, TouchPointInfo point);
    }

    /** One touch sample: the first finger, the finger count and the second finger if any. */
    public static class TouchPointInfo {
        public float x, y;
        public float x2, y2;
        public float pressure;
        public int count;
        public int action;
        public boolean isDown;
        public long eventTime;

        public void set(TouchPointInfo other) {
            x = other.x;
            y = other.y;
            x2 = other.x2;
            y2 = other.y2;
            pressure = other.pressure;
            count = other.count;
            action = other.action;
            isDown = other.isDown;
            eventTime = other.eventTime;
        }
    }

    public static final int MAX_TOUCH_POINTS = 20;
    /**
     * Static, so every controller shares these buffers; the view must fill them before each update
     * call.
     */
    public static final float[] xs = new float[MAX_TOUCH_POINTS];
    public static final float[] ys = new float[MAX_TOUCH_POINTS];
    public static final float[] pressures = new float[MAX_TOUCH_POINTS];
    public static final int[] pointerIds = new int[MAX_TOUCH_POINTS];

    /** MotionEvent's pointer-index bits and pointer-up action. */
    public static final int pointerShift = 8;
    public static final int pointerAction = MotionEvent.ACTION_POINTER_UP;

    /** MotionEvent's multi-pointer getters, looked up once. */
    public static boolean multiTouchSupported;
    public static Method getPointerCount, getPointerId, getX, getY, getPressure;
    public static Method historicalX, historicalY, historicalPressure;

    static {
        // These lookups run once, when the class loads. If any method is missing,
        // multiTouchSupported stays false.
        try {
            getPointerCount = MotionEvent.class.getMethod("getPointerCount");
            getPointerId = MotionEvent.class.getMethod("getPointerId", Integer.TYPE);
            getX = MotionEvent.class.getMethod("getX", Integer.TYPE);
            getY = MotionEvent.class.getMethod("getY", Integer.TYPE);
            getPressure = MotionEvent.class.getMethod("getPressure", Integer.TYPE);
            historicalX = MotionEvent.class.getMethod("getHistoricalX", Integer.TYPE, Integer.TYPE);
            historicalY = MotionEvent.class.getMethod("getHistoricalY", Integer.TYPE, Integer.TYPE);
            historicalPressure = MotionEvent.class.getMethod("getHistoricalPressure", Integer.TYPE, Integer.TYPE);
            multiTouchSupported = true;
        } catch (Exception e) {
            multiTouchSupported = false;
        }
    }

    public static final int MODE_NONE = 0;
    public static final int MODE_DRAG = 1;
    public static final int MODE_RESIZE = 2;
    public static final int MODE_ROTATE = 3;
    public static final int MODE_PINCH = 4;

    public final MultiTouchListener<T> listener;
    public int mode = MODE_NONE;
    public T selected;
    public final TouchPointInfo current = new TouchPointInfo();
    private final TouchPointInfo start = new TouchPointInfo();
    private float startScaleX, startScaleY, startAngle;

    public MultiTouchController(MultiTouchListener<T> listener) {
        this.listener = listener;
    }

    /** Handles one touch sample. */
    public void update(int count, float[] xs, float[] ys, float[] pressures, int[] ids, int action, boolean isDown,
                       long eventTime) {
        current.count = count;
        current.x = xs[0];
        current.y = ys[0];
        // With one finger the second point copies the first, so the finger span is 0 and a pinch
        // has nothing to measure.
        current.x2 = count > 1 ? xs[1] : xs[0];
        current.y2 = count > 1 ? ys[1] : ys[0];
        current.pressure = pressures[0];
        current.action = action;
        current.isDown = isDown;
        current.eventTime = eventTime;

        // Any sample that is not down ends the gesture, whatever the mode.
        if (!isDown) {
            finish();
            return;
        }
        if (mode == MODE_NONE) {
            selected = listener.getSelectedEntity();
            // With nothing selected the mode stays NONE, so the next down sample tries again.
            if (selected == null) return;
            // Two fingers take priority over the handles, and the resize handle is checked before
            // the rotate handle.
            if (count >= 2) {
                begin(MODE_PINCH);
            } else if (listener.selectAtPoint(current, selected)) {
                begin(MODE_RESIZE);
            } else if (listener.selectAtDelta(current, selected)) {
                begin(MODE_ROTATE);
            } else {
                begin(MODE_DRAG);
            }
            // The listener gets this start call for every mode, not only for a drag.
            listener.moveSelected(selected, current);
            return;
        }
        // A second finger joining a drag, resize or rotate starts a pinch with a fresh snapshot.
        // Since begin reads the entity's current scale and angle, the pinch carries on from the
        // values reached so far.
        if (count >= 2 && mode != MODE_PINCH) {
            begin(MODE_PINCH);
            return;
        }
        // DRAG samples, and a pinch that is down to one finger, change nothing until the gesture
        // ends.
        if (mode == MODE_RESIZE || mode == MODE_ROTATE || (mode == MODE_PINCH && count >= 2)) {
            transform();
        }
    }

    private void begin(int newMode) {
        mode = newMode;
        start.set(current);
        // A current scale of 0 means none has been set yet, so the base scale is used instead.
        startScaleX = selected.currentScaleX != 0f ? selected.currentScaleX : selected.scaleX;
        startScaleY = selected.currentScaleY != 0f ? selected.currentScaleY : selected.scaleY;
        startAngle = selected.currentAngle;
    }

    /** Scale and turn about the entity's centre (handles) or between two fingers (pinch). */
    private void transform() {
        float factor;
        double turn;
        if (mode == MODE_PINCH) {
            // For example, fingers that start 100 apart and are now 150 apart give a factor of
            // 1.5, turning a start scale of 2 into 3. A start span of 0 keeps the factor at 1.
            double startSpan = Math.hypot(start.x2 - start.x, start.y2 - start.y);
            double span = Math.hypot(current.x2 - current.x, current.y2 - current.y);
            factor = startSpan > 0 ? (float) (span / startSpan) : 1f;
            turn = Math.atan2(current.y2 - current.y, current.x2 - current.x)
                    - Math.atan2(start.y2 - start.y, start.x2 - start.x);
        } else {
            // Handles measure from the entity's centre. For example, a touch that starts 50 from
            // the centre and is now 100 away gives a factor of 2.
            float cx = selected.centerX, cy = selected.centerY;
            double startDist = Math.hypot(start.x - cx, start.y - cy);
            double dist = Math.hypot(current.x - cx, current.y - cy);
            factor = startDist > 0 ? (float) (dist / startDist) : 1f;
            turn = Math.atan2(current.y - cy, current.x - cx) - Math.atan2(start.y - cy, start.x - cx);
        }
        // Rotate keeps the scale and resize keeps the angle; a pinch changes both.
        if (mode != MODE_ROTATE) {
            selected.currentScaleX = startScaleX * factor;
            selected.currentScaleY = startScaleY * factor;
        }
        if (mode != MODE_RESIZE) {
            // The turn is converted to degrees and added to the angle captured at begin.
            selected.currentAngle = startAngle + (float) Math.toDegrees(turn);
        }
    }

    /** The last finger is up: tell the view how the gesture ended. */
    private void finish() {
        if (selected != null) {
            if (mode == MODE_DRAG) {
                // Only a drag ends with a second moveSelected call; every other gesture ends with
                // resetSelectedPosition.
                listener.moveSelected(selected, current);
            } else if (mode != MODE_NONE) {
                listener.resetSelectedPosition(selected, current);
            }
        }
        // Cleared even when nothing was selected, so every gesture starts from MODE_NONE.
        selected = null;
        mode = MODE_NONE;
    }
}
