/*
 * ScrollView that reports reaching the bottom of its content to an optional Handler. On each draw
 * it compares the bottom of its locally visible rectangle with the value from the previous draw.
 * When that bottom has just changed to equal the first child's measured height, it sends message 1
 * to the Handler given through setHandler; with no Handler the event is only logged.
 */
package fenralix.app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

public class gsScrollView extends ScrollView {

	public Handler handler = null;
	public Rect visibleRect;
	
	public gsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setHandler(Handler newHandler) {
		this.handler = newHandler;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The first draw only records the rectangle, because there is no earlier bottom to compare
		// against yet.
		if (visibleRect == null) {
			visibleRect = new Rect();
			getLocalVisibleRect(visibleRect);
		} else {
			
			// The old bottom must be read before getLocalVisibleRect overwrites the same Rect
			// instance.
			int prevValue = visibleRect.bottom;
			
			getLocalVisibleRect(visibleRect);
			
			// This is the scroll view's own measured height, and the check below requires it to be
			// above zero.
			int keypadHeight = getMeasuredHeight();
			View child = getChildAt(0);
			
			// 맨 아래까지 스크롤되면 핸들러에 알림
			if (prevValue > 0 && keypadHeight > 0 && prevValue != visibleRect.bottom
					&& visibleRect.bottom == child.getMeasuredHeight()) {
				Log.d("ghlab", "끝에 왔을 때의 처리");
				if (this.handler != null) {
					this.handler.sendEmptyMessage(1);
				}
			}
		}
	}
	
	
}
