package util

import android.graphics.Color

/**
 * Colour helpers of the map overlays.
 */
object ColorHelper {
    /**
     * A darker shade of [color] (each channel at 60 %) with its alpha, e.g. as the background of a
     * label drawn in that colour.
     */
    fun deriveColor(color: Int): Int =
        Color.argb(Color.alpha(color), Color.red(color) * 3 / 5, Color.green(color) * 3 / 5, Color.blue(color) * 3 / 5)
}
