/*
 * View holding a cropped copy of a bitmap, added to the window manager as its own sub-panel
 * window. show places it, move repositions it as the touch moves, and remove takes it off. show
 * must run before move, because move edits the layout params that show creates.
 */
package dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * The floating copy of a dragged view: a region of a bitmap shown in its own window above the
 * page, placed so that the touch point stays at (registrationX, registrationY) inside it.
 */
public class DragView extends View {

    public Bitmap bitmap;
    public Paint paint = new Paint();
    public int registrationX;
    public int registrationY;
    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;
    /** The same window manager under the names the drag controllers use for it. */
    public WindowManager viewManager;
    public WindowManager parent;
    public WindowManager container;

    public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY,
                    int left, int top, int width, int height) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        viewManager = windowManager;
        parent = windowManager;
        container = windowManager;
        // The region (left, top, width, height) must lie inside the source bitmap, or createBitmap
        // throws.
        this.bitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
        this.registrationX = registrationX;
        this.registrationY = registrationY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is exactly as large as the cropped region.
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
    }

    /** Adds the view to the window so that the touch point (touchX, touchY) is under the registration point. */
    public void show(IBinder windowToken, int touchX, int touchY) {
        // For example, touch (500, 800) with registration (40, 60) puts the window's top-left at
        // (460, 740).
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                touchX - registrationX, touchY - registrationY,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Left-top gravity makes x and y count from the screen's top-left corner.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        // A sub-panel window needs the token of the window it sits on.
        lp.token = windowToken;
        lp.setTitle("DragView");
        layoutParams = lp;
        windowManager.addView(this, lp);
    }

    public void start(IBinder windowToken, int touchX, int touchY) {
        show(windowToken, touchX, touchY);
    }

    /** Moves the view so the registration point follows the touch. */
    public void move(int touchX, int touchY) {
        layoutParams.x = touchX - registrationX;
        layoutParams.y = touchY - registrationY;
        // Fails if show has not run first, since layoutParams is still null.
        windowManager.updateViewLayout(this, layoutParams);
    }

    public void remove() {
        // The view must currently be added by show, so call this once per show.
        windowManager.removeView(this);
    }
}
