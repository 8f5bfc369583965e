package R

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Checks whether an activity may still be used for UI work.
 */
object ActivityChecks {
    /** Not null, not finishing and not destroyed. */
    fun isUsable(activity: Activity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    /** Usable and in the resumed state. */
    fun checkIsActivityActiveAndResumed(activity: Activity?): Boolean =
        isUsable(activity) &&
            (activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != false
}
