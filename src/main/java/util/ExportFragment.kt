package util

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.miberen.mapapp.R

/**
 * Shows that an export is running: a progress indicator over the activity's content.
 */
object ExportFragment {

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
