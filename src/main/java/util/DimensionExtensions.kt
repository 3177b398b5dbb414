package util

import android.content.res.Resources

/**
 * A number of dp, given as text, in pixels of this device's screen.
 */
fun String.dpToPx(): Int = (toFloat() * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
