/*
 * Draws a stack of sticker entities over an editor page and turns touches on them into calls on
 * whichever editor fragment is attached, the sticker editor or the apparel editor. On the first
 * tap of a gesture, onTouchEvent checks the selected entity's rotate, delete and bottom-right
 * handles and its body. It then asks the fragment to select the item, confirms a deletion in a
 * dialog, or clears the selection. Other events are unpacked pointer by pointer into the static
 * arrays of MultiTouchController and passed to its update method. The drag methods measure offsets
 * from downPoint, and dragStarted marks whether the next call records a new reference point.
 * viewPager must be set before touches arrive, because dispatchTouchEvent calls it whenever a
 * touch lands on an entity.
 */
package fenralix.app.stick;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import java.util.Objects;
import java.util.Vector;

import app.apparel.support.PageRemoveListener;
import app.apparel.support.ItemsRemoveListener;
import app.apparel.support.PageDeleteListener;

import app.sticker.ControlSticker;

import app.sticker2.MagnetRemoveListener;
import app.sticker2.MagnetDismissListener;

import fenralix.app.R;
import fenralix.app.apparel.ApparelEditActivity;
import fenralix.app.apparel.ApparelPageFragment;
import fenralix.app.apparel.PageLayout;
import fenralix.app.photoedit.CollageActivity;
import fenralix.app.sticker.StickerEditPageFragment;
import fenralix.app.sticker.StickerPage;

import app.upload.LabeledConfirmDialog;

/**
 * Works as the listener for its own MultiTouchController: the controller receives the packed touch
 * data from onTouchEvent, and the selection and movement methods below take the controller's touch
 * points.
 */
public class TextNewEditView extends View implements MultiTouchController.MultiTouchListener<EditableEntity> {
    public Context context;
    /**
     * Entities are kept in insertion order, so later ones are drawn on top; hit scans run from the
     * end so the topmost entity is found first.
     */
    public Vector<EditableEntity> entities = new Vector<>();
    /**
     * Null means nothing is selected. onTouchEvent then skips every handle check and returns false
     * once the controller has the event.
     */
    public ControlSticker selectedEntity = null;
    public MultiTouchController<EditableEntity> multiTouchController = new MultiTouchController<>(this);
    public MultiTouchController.TouchPointInfo currentTouchPoint = new MultiTouchController.TouchPointInfo();
    public int editMode = 1;
    public Paint paint = new Paint();
    /**
     * Set to 1 on a first-finger down and to 2 when another finger goes down; a value of 2 makes
     * onTouchEvent return false for that event.
     */
    public int touchState = 0;
    public ViewPager viewPager;
    /**
     * The two fragment references are checked independently. A touch is handled only when at least
     * one is set, and each one that is set gets its own calls.
     */
    public StickerEditPageFragment stickerEditor = null;
    public ApparelPageFragment apparelEditor = null;
    /**
     * True when no tap started within the last 300 ms; a down that finds it false counts as the
     * second tap of a double tap.
     */
    public boolean canDoubleClick = true;
    /**
     * True means the next moveSelected or resetSelectedPosition call is a start call that records
     * downPoint instead of reporting movement.
     */
    public boolean dragStarted = true;
    public PointF downPoint = new PointF();


    /**
     * For orientation, the larger display side counts as the width in landscape and the smaller
     * one in portrait. For example, metrics of 1080 by 2340 give 2340 by 1080 in landscape and
     * 1080 by 2340 in portrait.
     */
    public TextNewEditView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        new Handler();
        this.context = context;
        Resources r = context.getResources();
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        DisplayMetrics metrics = r.getDisplayMetrics();

        int screenWidth;
        if (r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        } else {
            screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        int screenHeight;
        if (r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        } else {
            screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        }
        int scaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Returns true only when an editor is attached, something is selected, and the point lies on
     * the given entity's bottom-right handle. In that case it sets the entity's state to 1 and
     * redraws. The selectedEntity check guards the hit test but does not require the two to be the
     * same entity.
     */
    public boolean selectAtPoint(MultiTouchController.TouchPointInfo point, Object selectedObj) {
        EditableEntity object = (EditableEntity) selectedObj;

        boolean selected = false;
        float x = point.x;
        float y = point.y;
        if ((stickerEditor != null && selectedEntity != null && object.hitBottomRightHandle(x, y)) ||
                (apparelEditor != null && selectedEntity != null && object.hitBottomRightHandle(x, y))) {
            selected = true;
            object.state = 1;
            invalidate();
        }
        return selected;
    }

    /**
     * Same test as selectAtPoint but against the rotate handle, so a touch on either handle marks
     * the entity with state 1.
     */
    public boolean selectAtDelta(MultiTouchController.TouchPointInfo point, Object selectedObj) {
        EditableEntity object = (EditableEntity) selectedObj;

        boolean selected = false;
        float x = point.x;
        float y = point.y;
        if ((stickerEditor != null && selectedEntity != null && object.hitRotateHandle(x, y)) ||
                (apparelEditor != null && selectedEntity != null && object.hitRotateHandle(x, y))) {
            selected = true;
            object.state = 1;
            invalidate();
        }
        return selected;
    }

    /**
     * Movement is reported against downPoint, and the selected entity's index, scale and angle
     * come from the selectedEntity field, not from the passed object.
     */
    public void moveSelected(Object selectedObj, MultiTouchController.TouchPointInfo point) {
        EditableEntity object = (EditableEntity) selectedObj;
        // While the touched entity shows no handles, every call is a start call, so the fragment
        // is tapped again on each move and no geometry is reported.
        if (object != null && !((ControlSticker) object).showHandles) {
            dragStarted = true;
        }
        // A start call records the reference point and tells the fragment the item was tapped. If
        // the selection still shows no handles after that tap, the next call is a start call
        // again.
        if (dragStarted) {
            dragStarted = false;
            downPoint.set(point.x, point.y);
            if (stickerEditor != null) {
                stickerEditor.handleItemTap(selectedEntity.index);
                if (!selectedEntity.showHandles) dragStarted = true;
            }
            if (apparelEditor != null) {
                apparelEditor.selectElement(selectedEntity.index);
                if (!selectedEntity.showHandles) dragStarted = true;
            }

        } else {
            // z stays true, so every reporting call is followed by a start call. Calls at x 100,
            // 115 and 130 therefore record 100, report an offset of 15, and then record 130 as the
            // new reference.
            boolean z = true;
            // Movement of 10 pixels or more on either axis is reported. An offset of 4 on x and 12
            // on y is sent, while 4 and 9 is not.
            if (!(Math.abs(point.x - downPoint.x) < 10.0f) || !(Math.abs(point.y - downPoint.y) < 10.0f)) {
                if (stickerEditor != null) {
                    // Rotatable entities send only the vertical scale change together with the
                    // offset and angle. Flippable ones send both scale changes. The sticker editor
                    // has no path for entities that are neither.
                    if (selectedEntity.canRotate) {
                        stickerEditor.updateTextGeometry(point.x - downPoint.x, point.y - downPoint.y,
                                selectedEntity.currentScaleY - selectedEntity.scaleY,
                                selectedEntity.currentAngle, selectedEntity.index);
                    } else if (selectedEntity.canFlip) {
                        stickerEditor.updateDecoGeometry(point.x - downPoint.x, point.y - downPoint.y,
                                selectedEntity.currentScaleX - selectedEntity.scaleX,
                                selectedEntity.currentScaleY - selectedEntity.scaleY,
                                selectedEntity.currentAngle, selectedEntity.index);
                    }
                }
                // The apparel editor has a third case, so resizable entities that neither rotate
                // nor flip still report their offset, both scale changes and angle.
                if (apparelEditor != null) {
                    if (selectedEntity.canRotate) {
                        apparelEditor.resizeTextElement(point.x - downPoint.x, point.y - downPoint.y,
                                selectedEntity.currentScaleY - selectedEntity.scaleY,
                                selectedEntity.currentAngle, selectedEntity.index);
                    } else if (selectedEntity.canFlip) {
                        apparelEditor.resizeImageElement(point.x - downPoint.x, point.y - downPoint.y,
                                selectedEntity.currentScaleX - selectedEntity.scaleX,
                                selectedEntity.currentScaleY - selectedEntity.scaleY,
                                selectedEntity.currentAngle, selectedEntity.index);
                    } else if (selectedEntity.canResize) {
                        apparelEditor.resizeStickerElement(point.x - downPoint.x, point.y - downPoint.y,
                                selectedEntity.currentScaleX - selectedEntity.scaleX,
                                selectedEntity.currentScaleY - selectedEntity.scaleY,
                                selectedEntity.currentAngle, selectedEntity.index);
                    }
                }
            }
            dragStarted = z;
        }
        invalidate();
    }

    public void resetSelectedPosition(Object selectedObj, MultiTouchController.TouchPointInfo point) {
        // On a start call the touch point becomes the reference for the next call.
        if (dragStarted) {
            dragStarted = false;
            downPoint.set(point.x, point.y);
            if (stickerEditor != null) {
                throw new NullPointerException();
            }
            if (apparelEditor != null) {
                throw new NullPointerException();
            }
        } else {
            // Uses the same 10-pixel threshold as moveSelected but reports a zero offset, so only
            // the scale change and the angle reach the fragment.
            boolean z = true;
            if (!(Math.abs(point.x - downPoint.x) < 10.0f) || !(Math.abs(point.y - downPoint.y) < 10.0f)) {
                if (stickerEditor != null) {
                    if (selectedEntity.canRotate) {
                        stickerEditor.updateTextGeometry(0, 0,
                                selectedEntity.currentScaleY - selectedEntity.scaleY,
                                selectedEntity.currentAngle, selectedEntity.index);
                    } else {
                        stickerEditor.updateDecoGeometry(0, 0,
                                selectedEntity.currentScaleX - selectedEntity.scaleX,
                                selectedEntity.currentScaleY - selectedEntity.scaleY,
                                selectedEntity.currentAngle, selectedEntity.index);
                    }
                }
                if (apparelEditor != null) {
                    if (selectedEntity.canRotate) {
                        apparelEditor.resizeTextElement(0, 0,
                                selectedEntity.currentScaleY - selectedEntity.scaleY,
                                selectedEntity.currentAngle, selectedEntity.index);
                    } else if (selectedEntity.canFlip) {
                        apparelEditor.resizeImageElement(0, 0,
                                selectedEntity.currentScaleX - selectedEntity.scaleX,
                                selectedEntity.currentScaleY - selectedEntity.scaleY,
                                selectedEntity.currentAngle,
                                selectedEntity.index);
                    } else if (selectedEntity.canResize) {
                        apparelEditor.resizeStickerElement(0, 0,
                                selectedEntity.currentScaleX - selectedEntity.scaleX,
                                selectedEntity.currentScaleY - selectedEntity.scaleY,
                                selectedEntity.currentAngle,
                                selectedEntity.index);
                    }
                }
            }
            dragStarted = z;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Returning false with no editor attached lets the touch reach views underneath; for a
        // down event Android then delivers no more of that gesture to this view.
        if (stickerEditor == null && apparelEditor == null) return false;
        float x = event.getX();
        float y = event.getY();

        // Masking strips the pointer index bits, so a second finger going down arrives as
        // ACTION_POINTER_DOWN and not as a different code.
        int action = event.getAction()&MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            this.touchState = 1;
            // A down within 300 ms of the previous first tap is treated as a double tap. It
            // re-arms the flag, scans the entities from top to bottom for the first one under the
            // finger, and then goes on to the controller below.
            if (!canDoubleClick) {
                canDoubleClick = true;
                for (int i = entities.size() - 1; i >= 0; i--) {
                    ControlSticker entity = (ControlSticker) entities.elementAt(i);
                    if ((stickerEditor != null || apparelEditor != null) && entity.containsPoint(x, y)) {
                        Log.w("double click", i + ":wwwwwwwwwwwwwwwwwwwww");
                        break;
                    }
                }
            } else {
                // On a first tap the flag is cleared and a background thread sets it back after
                // 300 ms. This leaves a short window in which a second tap is a double tap.
                canDoubleClick = false;
                // 0.3초후 쓰레드 실행
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(300);
                            if (!canDoubleClick)
                                canDoubleClick = true;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                // This local copy shadows the field. The checks below read from both, and both
                // refer to the object returned by getSelectedEntity.
                ControlSticker selectedEntity = getSelectedEntity();
                if (selectedEntity != null) {
                    if (stickerEditor != null) {
                        // The checks run in a fixed order: rotate handle, then delete handle, then
                        // bottom-right handle, then the entity body. A handle hit returns at once,
                        // so the controller gets no data for that down event.
                        if (selectedEntity.hitRotateHandle(x, y)) {
                            stickerEditor.handleItemTap(this.selectedEntity.index);
                            return true;
                        }
                        selectedEntity = getSelectedEntity();
                        // The fragment's element kind chooses the dialog message and the dismiss
                        // listener that receives the index. The selection is cleared as soon as
                        // the dialog is shown, without waiting for the answer.
                        if (selectedEntity != null && selectedEntity.hitTopLeftHandle(x, y)) {
                            // Ask before deleting the item under the delete handle
                            int index = this.selectedEntity.index;
                            if (index != -1) {
                                int type = stickerEditor.stickerPage.elements.get(index).kind;
                                // Item types: 3 is deleted through the text listener, 2 through
                                // the icon listener, and 1 (apparel only) is handled as a
                                // ImageFrame.
                                if (type == 3) {
                                    Dialog dialog = new LabeledConfirmDialog(stickerEditor.context,
                                            "\uae00\uc0c1\uc790\ub97c \uc0ad\uc81c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?",
                                            "\uc0ad\uc81c", "\ucde8\uc18c");
                                    dialog.show();
                                    dialog.setOnDismissListener(new MagnetDismissListener(stickerEditor, index));
                                } else if (type == 2) {
                                    int iconIndex = index;
                                    if (iconIndex >= 0) {
                                        StickerPage.IconFrame icon = (StickerPage.IconFrame) stickerEditor.stickerPage.elements.get(iconIndex);
                                        Dialog dialog = new LabeledConfirmDialog(stickerEditor.context,
                                                "\uc544\uc774\ucf58 \uc0ad\uc81c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?",
                                                "\uc0ad\uc81c", "\ucde8\uc18c");
                                        dialog.show();
                                        dialog.setOnDismissListener(new MagnetRemoveListener(stickerEditor, iconIndex));
                                    }
                                }
                            }
                            stickerEditor.clearSelection();
                            return true;
                        }
                        ControlSticker selectedEntity2 = getSelectedEntity();
                        if (selectedEntity2 != null && selectedEntity2.hitBottomRightHandle(x, y)) {
                            stickerEditor.handleItemTap(this.selectedEntity.index);
                            return true;
                        }
                        // A tap on the selected entity's body keeps it selected through the
                        // fragment. A tap anywhere else clears the selection, and then returns
                        // true with the controller skipped.
                        if (this.selectedEntity.containsPoint(x, y)) {
                            stickerEditor.handleItemTap(this.selectedEntity.index);
                        } else {
                            stickerEditor.clearSelection();
                        }
                    }
                    // Repeats the sticker editor's handle order against the apparel page frames.
                    // The differences are that type 1 photo frames can also be deleted and that
                    // the selection is cleared by resetting both selected indexes.
                    if( apparelEditor != null ) {
                        if( this.selectedEntity != null && this.selectedEntity.hitRotateHandle(x, y)) {
                            apparelEditor.selectElement(this.selectedEntity.index);
                            return true;
                        }
                        if( this.selectedEntity != null && this.selectedEntity.hitTopLeftHandle( x, y)) {
                            // Ask before deleting the item under the delete handle
                            int index = this.selectedEntity.index;
                            if (index != -1) {
                                PageLayout.Frame item = apparelEditor.pageData.frames.get(index);
                                int type = item.kind;
                                if (type == 3) {
                                    Dialog dialog = new LabeledConfirmDialog(apparelEditor.context,
                                            "\uae00\uc0c1\uc790\ub97c \uc0ad\uc81c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?",
                                            "\uc0ad\uc81c", "\ucde8\uc18c");
                                    dialog.show();
                                    dialog.setOnDismissListener(new PageDeleteListener(apparelEditor, index));
                                } else if (type == 2) {
                                    int iconIndex = index;
                                    if (iconIndex >= 0) {
                                        PageLayout.IconFrame icon = (PageLayout.IconFrame) apparelEditor.pageData.frames.get(iconIndex);
                                        Dialog dialog = new LabeledConfirmDialog(apparelEditor.context,
                                                "\uc544\uc774\ucf58 \uc0ad\uc81c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?",
                                                "\uc0ad\uc81c", "\ucde8\uc18c");
                                        dialog.show();
                                        dialog.setOnDismissListener(new PageRemoveListener(apparelEditor, iconIndex));
                                    }
                                } else if (type == 1) {
                                    PageLayout.ImageFrame photo = (PageLayout.ImageFrame) item;
                                    // Position of the photo among all items and among the photos only
                                    int itemPosition = -1;
                                    int photoPosition = -1;
                                    // For example, with frame kinds 3, 1, 2, 1 and the photo being
                                    // the last frame, the loop ends with an item position of 3 and
                                    // a photo position of 1. The page's selected index is also set
                                    // to 1.
                                    for (int i = 0; i < apparelEditor.pageData.frames.size(); i++) {
                                        PageLayout.Frame current = apparelEditor.pageData.frames.get(i);
                                        itemPosition++;
                                        if (current.kind == 1) {
                                            photoPosition++;
                                            if (current.equals(photo)) {
                                                apparelEditor.pageData.selectedIndex = photoPosition;
                                                break;
                                            }
                                        }
                                    }
                                    if (photoPosition >= 0) {
                                        Dialog dialog = new LabeledConfirmDialog(apparelEditor.context,
                                                "\uc0ac\uc9c4\uc744 \uc0ad\uc81c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?",
                                                "\uc0ad\uc81c", "\ucde8\uc18c");
                                        dialog.show();
                                        dialog.setOnDismissListener(new ItemsRemoveListener(apparelEditor, itemPosition, photoPosition));
                                    }
                                }
                            }
                            // Clear the apparel selection
                            apparelEditor.selectedIndex = -1;
                            apparelEditor.pageData.selectedIndex = -1;
                            // The cast requires the apparel editor's context to be an
                            // ApparelEditActivity; a context of another type throws
                            // ClassCastException here.
                            Objects.requireNonNull((ApparelEditActivity) apparelEditor.context);
                            return true;
                        }
                        if( this.selectedEntity!= null && this.selectedEntity.hitBottomRightHandle(x, y)) {
                            apparelEditor.selectElement(this.selectedEntity.index);
                            return true;
                        }
                        // The body test decides whether the apparel item stays selected or the
                        // selection is cleared. The event is consumed in both cases.
                        if( this.selectedEntity.containsPoint(x, y)) {
                            apparelEditor.selectElement(this.selectedEntity.index);
                        }else {
                            // Clear the apparel selection
                            apparelEditor.selectedIndex = -1;
                            apparelEditor.pageData.selectedIndex = -1;
                            Objects.requireNonNull((ApparelEditActivity) apparelEditor.context);
                        }
                    }
                    return true;
                } else {
                    // With nothing selected, the first tap goes on to the controller so it can
                    // start tracking the gesture.
                    this.touchState = 1;
                }
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            this.touchState = 2;
        }
        MultiTouchController<EditableEntity> multiTouchController = this.multiTouchController;

        Objects.requireNonNull(multiTouchController);
        try {
            int touchCount;
            // The pointer count is read through reflection methods held by MultiTouchController.
            // Without multi-touch support the event is treated as a single pointer, and any
            // exception in this block leaves handled false.
            if (MultiTouchController.multiTouchSupported) {
                touchCount = ((Integer) MultiTouchController.getPointerCount.invoke(event)).intValue();
            } else {
                touchCount = 1;
            }
            Log.i("MultiTouch", "Got here 1 - " + MultiTouchController.multiTouchSupported + " " + multiTouchController.mode + " true " + touchCount);
            Log.i("MultiTouch", "Got here 2");
            int index = event.getAction();
            // The history size is divided by the pointer count to get the number of historical
            // samples. For example, 6 historical values with 2 pointers give 3, so the loop runs
            // for 0 to 3. Indexes 0 to 2 read history and index 3 reads the current coordinates.
            int hs = event.getHistorySize() / touchCount;
            int i = 0;
            while (i <= hs) {
                boolean hasHistory = i < hs;

                // Several pointers are copied index by index into the static arrays. A single
                // pointer, or no multi-touch support, uses only the first slot and the plain
                // MotionEvent getters.
                if (MultiTouchController.multiTouchSupported && touchCount != 1) {
                    Log.i("MultiTouch", "Got here 4");
                    // At most 20 pointers are copied into the arrays; a larger count is logged.
                    int pointerCount = Math.min(touchCount, 20);
                    if (touchCount > 20) {
                        Log.i("MultiTouch", "Got more pointers than MAX_TOUCH_POINTS");
                    }
                    for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
                        MultiTouchController.pointerIds[pointerIndex] = ((Integer) MultiTouchController.getPointerId.invoke(event, new Object[]{Integer.valueOf(pointerIndex)})).intValue();
                        if (hasHistory) {
                            MultiTouchController.xs[pointerIndex] = ((Float) MultiTouchController.historicalX.invoke(event, new Object[]{Integer.valueOf(pointerIndex), Integer.valueOf(i)})).floatValue();
                            MultiTouchController.ys[pointerIndex] = ((Float) MultiTouchController.historicalY.invoke(event, new Object[]{Integer.valueOf(pointerIndex), Integer.valueOf(i)})).floatValue();
                            MultiTouchController.pressures[pointerIndex] = ((Float) MultiTouchController.historicalPressure.invoke(event, new Object[]{Integer.valueOf(pointerIndex), Integer.valueOf(i)})).floatValue();
                        } else {
                            MultiTouchController.xs[pointerIndex] = ((Float) MultiTouchController.getX.invoke(event, new Object[]{Integer.valueOf(pointerIndex)})).floatValue();
                            MultiTouchController.ys[pointerIndex] = ((Float) MultiTouchController.getY.invoke(event, new Object[]{Integer.valueOf(pointerIndex)})).floatValue();
                            MultiTouchController.pressures[pointerIndex] = ((Float) MultiTouchController.getPressure.invoke(event, new Object[]{Integer.valueOf(pointerIndex)})).floatValue();
                        }
                    }
                } else {
                    Log.i("MultiTouch", "Got here 3");
                    MultiTouchController.xs[0] = hasHistory ? event.getHistoricalX(i) : event.getX();
                    MultiTouchController.ys[0] = hasHistory ? event.getHistoricalY(i) : event.getY();
                    MultiTouchController.pressures[0] = hasHistory ? event.getHistoricalPressure(i) : event.getPressure();
                }

                // Historical samples are always passed on as moves, and only the last pass uses
                // the event's real action.
                action = hasHistory ? MotionEvent.ACTION_MOVE : index;
                // Historical samples count as finger-down. The current sample counts as down
                // unless it is an up, a cancel, or an action whose bits below pointerShift equal
                // the controller's pointerAction.
                boolean isDown = hasHistory || action != MotionEvent.ACTION_UP
                        && ((1 << MultiTouchController.pointerShift) - 1 & action) != MultiTouchController.pointerAction
                        && action != MotionEvent.ACTION_CANCEL;


                multiTouchController.update(touchCount, MultiTouchController.xs, MultiTouchController.ys, MultiTouchController.pressures, MultiTouchController.pointerIds, hasHistory ? MotionEvent.ACTION_MOVE : action, isDown, hasHistory ? event.getHistoricalEventTime(i) : event.getEventTime());
                i++;
            }
            handled = true;
        } catch (Exception e) {
            Log.e("MultiTouchController", "onTouchEvent() failed", e);
        }
        // With no selection, or after a second finger went down, the event is reported as
        // unhandled even though the controller has already processed it.
        if (this.selectedEntity == null || this.touchState == 2) {
            return false;
        }
        return handled;
    }

    /**
     * Returns the field as it stands; onTouchEvent calls it again between checks instead of
     * keeping one local copy for all of them.
     */
    public ControlSticker getSelectedEntity() {
        return this.selectedEntity;
    }

    /**
     * The index links the entity to its element in the fragment's data. Tap, delete and geometry
     * calls all pass it back, so it must match that element's position.
     */
    public void addSticker(Context context, Drawable drawable, float baseX, float baseY, float baseScaleX, float baseScaleY, int index) {
        ControlSticker nsticker = new ControlSticker(drawable, context.getResources(), false);
        nsticker.index = index;
        this.entities.add(nsticker);
        // The entity is added before layout, so it is already in the hit and draw lists when it is
        // positioned and the view redraws.
        nsticker.layout(context, baseX, baseY, baseScaleX, baseScaleY);
        invalidate();
    }

    /**
     * Decodes the rotate and close handle images every time it is called. A scale handle image is
     * also decoded and passed only when canResize is false.
     */
    public void addStickerWithButtons( Context context, Drawable drawable, boolean canRotate, boolean canResize,float baseX, float baseY, float baseScaleX, float baseScaleY, float baseAngle, int index) {
        ControlSticker nsticker = null;
        Bitmap rotatebitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.sticker_edit_rotate);
        Drawable rotatedrawable = new BitmapDrawable(this.getResources(), rotatebitmap);
        Bitmap deletebitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.sticker_edit_close);
        Drawable deletedrawable = new BitmapDrawable(this.getResources(), deletebitmap);
        if(!canResize) {
            Bitmap resizebitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.sticker_edit_scale);
            Drawable resizedrawable = new BitmapDrawable(this.getResources(), resizebitmap);
            nsticker = new ControlSticker(drawable, context.getResources(), rotatedrawable, deletedrawable, resizedrawable, canRotate, canResize);
        } else {
            nsticker = new ControlSticker(drawable, context.getResources(), rotatedrawable, deletedrawable, canRotate, canResize);
        }
        nsticker.index = index;
        nsticker.canRotate = canResize;
        // The starting angle is set before layout, so the first draw already shows the rotated
        // entity.
        nsticker.currentAngle = baseAngle;
        this.entities.add(nsticker);
        nsticker.layout(context, baseX, baseY, baseScaleX, baseScaleY);
        invalidate();
    }


    /**
     * Keeps the pager from intercepting touches that land on an entity.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean handled = false;
        // Scans from the topmost entity down and stops at the first hit. The event itself is still
        // dispatched normally either way; a hit only stops the pager from taking over the gesture.
        for (int i = entities.size() - 1; i >= 0; i--) {
            ControlSticker entity = (ControlSticker) entities.elementAt(i);
            if (entity.containsPoint(x, y)) {
                handled = true;
                break;
            }
        }
        if (handled) {
            viewPager.requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws entities in list order so later ones cover earlier ones. Only the entity equal to
        // selectedEntity is drawn with the selected flag, and an exception from one entity is
        // printed without stopping the others.
        int count = entities.size();
        for (int i = 0; i < count; i++) {
            try {
                ControlSticker entity = (ControlSticker) entities.elementAt(i);
                entities.elementAt(i).draw(canvas, entity.equals(selectedEntity));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always reports the long click as consumed. When something is selected, the view's context
     * must be a CollageActivity or the cast throws ClassCastException.
     */
    public boolean performLongClick() {
        if (selectedEntity == null) return true;
        CollageActivity ca = (CollageActivity)context;

        return true;
    }
}
