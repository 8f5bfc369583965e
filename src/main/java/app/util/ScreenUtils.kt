package app.util

import android.content.Context
import android.graphics.Rect

object ScreenUtils {
    /** The size of the display in pixels. */
    fun getDisplayRect(ctx: Context): Rect {
        val dm = ctx.resources.displayMetrics
        return Rect(0, 0, dm.widthPixels, dm.heightPixels)
    }
}
