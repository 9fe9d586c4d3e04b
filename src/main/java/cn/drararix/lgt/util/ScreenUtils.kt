/*
 * Converts dp to pixels and reads the screen width, both from the system-wide display metrics
 * rather than a window's configuration.
 */
package cn.drararix.lgt.util

import android.content.res.Resources

object ScreenUtils {
    /**
     * dp to px with the display's density, rounded to the nearest pixel.
     */
    fun dip2px(dpValue: Float): Int {
        // For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which truncates to 28.
        return (dpValue * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    fun getScreenWidth(): Int {
        return Resources.getSystem().displayMetrics.widthPixels
    }
}
