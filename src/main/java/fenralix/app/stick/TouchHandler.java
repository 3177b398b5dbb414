/*
 * Turns MotionEvents into sticker gestures and hands each new transform to the listener, which
 * owns the stickers. onTouchEvent reads up to two fingers into current and then acts on the
 * event's action. ACTION_DOWN picks the sticker, and each change in the set of fingers takes a new
 * snapshot of the start point and the sticker's transform through begin(). Each move builds a new
 * TransformSink from that snapshot plus the finger offset, the span ratio and the change in angle.
 * ACTION_UP or ACTION_CANCEL reports the end of the drag and clears the selection.
 */
package fenralix.app.stick;

import android.view.MotionEvent;

/**
 * Turns touches on a view into gestures on its stickers. One finger drags the sticker under it;
 * two fingers move, scale and turn it about their midpoint. The view (the listener) finds the
 * sticker under a finger, reports the sticker's current transform, applies a new one and hears
 * when a drag starts and ends.
 */
public class TouchHandler<T> {

    /** What a view offers to the handler. */
    public interface TouchListener {
        /** The sticker under the point, or null. */
        Object findEntityAt(TouchPoint point);

        /** Writes the sticker's current centre, scale and angle into sink. */
        void reportTransform(Object entity, TransformSink sink);

        /** Gives the sticker the transform in sink; true if it took it. */
        boolean applyTransform(Object entity, TransformSink sink, TouchPoint point);

        /** Called when a drag starts and when it ends (entity null after the end). */
        void onEntityDragged(Object entity, TouchPoint point);

        boolean canStartGesture(TouchPoint point, Object entity);

        boolean canEndGesture(TouchPoint point, Object entity);
    }

    /** Where the fingers are. x and y are the first finger, or the midpoint of two. */
    public static class TouchPoint {
        /**
         * The midpoint drives the offset, so a two-finger gesture moves the sticker as well as
         * scaling and turning it.
         */
        public float x, y;
        public int count;
        public float x0, y0, x1, y1;
        public float pressure;
        public boolean isDown;
        public int action;
        public long eventTime;

        public void set(TouchPoint other) {
            x = other.x;
            y = other.y;
            count = other.count;
            x0 = other.x0;
            y0 = other.y0;
            x1 = other.x1;
            y1 = other.y1;
            pressure = other.pressure;
            isDown = other.isDown;
            action = other.action;
            eventTime = other.eventTime;
        }

        /** Distance between the two fingers, 0 with one. */
        public float span() {
            if (count < 2) return 0f;
            return (float) Math.hypot(x1 - x0, y1 - y0);
        }

        /** Direction from the first to the second finger in radians, 0 with one. */
        public float angle() {
            if (count < 2) return 0f;
            return (float) Math.atan2(y1 - y0, x1 - x0);
        }
    }

    /** A sticker transform: centre, scale (one value or one per axis) and angle in radians. */
    public static class TransformSink {
        public float centerX, centerY;
        /**
         * uniformScale picks which value getScale returns; separateScale picks whether getScaleX/Y
         * return per-axis values or the single scale.
         */
        public boolean uniformScale;
        public float scale = 1f;
        public boolean separateScale;
        public float scaleX = 1f, scaleY = 1f;
        public boolean rotates;
        public float angle;

        public void set(float centerX, float centerY, boolean uniformScale, float scale, boolean separateScale,
                        float scaleX, float scaleY, boolean rotates, float angle) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.uniformScale = uniformScale;
            // A scale of zero is stored as 1, so a sticker reported with scale 0 starts at 1 and
            // the pinch factor has something to multiply.
            this.scale = scale == 0f ? 1f : scale;
            this.separateScale = separateScale;
            this.scaleX = scaleX == 0f ? 1f : scaleX;
            this.scaleY = scaleY == 0f ? 1f : scaleY;
            this.rotates = rotates;
            this.angle = angle;
        }

        public float getCenterX() { return centerX; }
        public float getCenterY() { return centerY; }
        /**
         * For example, with uniformScale false and scales (2, 1) this returns 1.5.
         */
        public float getScale() { return uniformScale ? scale : (scaleX + scaleY) / 2f; }
        public float getScaleX() { return separateScale ? scaleX : scale; }
        public float getScaleY() { return separateScale ? scaleY : scale; }
        public float getAngle() { return angle; }
    }

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int PINCH = 2;

    public final TouchListener listener;
    public int mode = NONE;
    public Object selected;
    public final TouchPoint current = new TouchPoint();
    private final TouchPoint start = new TouchPoint();
    private final TransformSink startTransform = new TransformSink();
    private final TransformSink transform = new TransformSink();

    public TouchHandler(TouchListener listener) {
        this.listener = listener;
    }

    /** Feeds one touch event; true while a sticker is being handled. */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        // On pointer-up the event still lists the lifting finger. Skipping it makes current
        // describe only the fingers that stay. For example, if finger 0 of two lifts, only index 1
        // is read and the count becomes 1.
        boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        readPoint(event, count, pointerUp ? event.getActionIndex() : -1);
        current.action = action;
        current.eventTime = event.getEventTime();
        // Only ACTION_UP and ACTION_CANCEL count as not down.
        current.isDown = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // With no sticker under the finger, selected stays null: every event until the
                // next ACTION_DOWN is ignored and the method returns false.
                selected = listener.findEntityAt(current);
                if (selected != null) {
                    mode = DRAG;
                    begin();
                    listener.onEntityDragged(selected, current);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger also lands here; readPoint still reads only two fingers, and
                // begin takes a new snapshot.
                if (selected != null && current.count >= 2) {
                    mode = PINCH;
                    begin();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (selected != null) {
                    // The remaining finger carries on as a drag from where it is.
                    mode = current.count >= 2 ? PINCH : DRAG;
                    begin();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected != null) move();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (selected != null) {
                    listener.onEntityDragged(selected, current);
                    listener.onEntityDragged(null, current);
                }
                selected = null;
                mode = NONE;
                break;
        }
        // True while a sticker is held, so the view can tell whether the event was handled.
        return selected != null;
    }

    /** Copies up to two fingers (skipping the one that is lifting) into current. */
    private void readPoint(MotionEvent event, int count, int skip) {
        int n = 0;
        // Stops after two fingers, so a third or later finger never moves the sticker.
        for (int i = 0; i < count && n < 2; i++) {
            if (i == skip) continue;
            if (n == 0) {
                current.x0 = event.getX(i);
                current.y0 = event.getY(i);
                current.pressure = event.getPressure(i);
            } else {
                current.x1 = event.getX(i);
                current.y1 = event.getY(i);
            }
            n++;
        }
        current.count = n;
        if (n >= 2) {
            current.x = (current.x0 + current.x1) / 2f;
            current.y = (current.y0 + current.y1) / 2f;
        } else {
            current.x = current.x0;
            current.y = current.y0;
        }
    }

    private void begin() {
        start.set(current);
        // Every move is computed from this snapshot rather than from the previous move, so small
        // rounding errors do not build up.
        listener.reportTransform(selected, startTransform);
    }

    private void move() {
        // For example, if the midpoint moves from (100, 100) to (130, 90) and the sticker started
        // at (200, 200), the new centre is (230, 190).
        float dx = current.x - start.x;
        float dy = current.y - start.y;
        float factor = 1f;
        float turn = 0f;
        // Scaling and turning need two fingers now and at begin, and a start span above 0;
        // otherwise factor 1 and turn 0 give a plain move.
        if (mode == PINCH && current.count >= 2 && start.count >= 2 && start.span() > 0f) {
            // For example, a span that grows from 80 to 120 gives a factor of 1.5, turning a scale
            // of 2 into 3.
            factor = current.span() / start.span();
            turn = current.angle() - start.angle();
        }
        // The angle changes only when the snapshot says the sticker rotates; the turn is in
        // radians, the same unit as TouchPoint.angle.
        transform.set(startTransform.centerX + dx, startTransform.centerY + dy,
                startTransform.uniformScale, startTransform.scale * factor,
                startTransform.separateScale, startTransform.scaleX * factor, startTransform.scaleY * factor,
                startTransform.rotates, startTransform.rotates ? startTransform.angle + turn : startTransform.angle);
        // The return value is not checked, so a rejected transform leaves the snapshot as it was
        // for the next move.
        listener.applyTransform(selected, transform, current);
    }
}
