package util

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.miberen.mapapp.R

/**
 * Shows that an export is running: a progress indicator over the activity's content.
 */
object ExportFragment {

    /** Keeps the screen on while [on] (a wizard downloads and checks tiles meanwhile). */
    fun setFlag(activity: Activity, on: Boolean) {
        if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun setBusy(activity: Activity, busy: Boolean) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val indicator = content.findViewById<ProgressBar>(R.id.busyIndicator)
        if (busy && indicator == null) {
            content.addView(ProgressBar(activity).apply { id = R.id.busyIndicator },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        } else if (!busy && indicator != null) {
            content.removeView(indicator)
        }
    }

    /** The width of the screen in dp. */
    fun screenWidthDp(ctx: Context): Float = ctx.resources.configuration.screenWidthDp.toFloat()
}
