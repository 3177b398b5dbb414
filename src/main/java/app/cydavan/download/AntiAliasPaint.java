/*
 * Paint with anti-aliasing, bitmap filtering, dithering and subpixel text all switched on.
 */
package app.cydavan.download;

import android.graphics.Paint;

public class AntiAliasPaint extends Paint {
	public AntiAliasPaint() {
		super();
		setAntiAlias(true);
		setFilterBitmap(true);
		setDither(true);
		setSubpixelText(true);
	}


}
