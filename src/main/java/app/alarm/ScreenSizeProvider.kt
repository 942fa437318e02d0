/*
 * Reads both sizes from the display metrics of the activity's resources on every call and keeps no
 * state.
 */
package app.alarm

import android.app.Activity

object ScreenSizeProvider {
    /** [width, height] of the screen in pixels. */
    fun getScreenSize(activity: Activity): IntArray {
        val metrics = activity.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }
}
