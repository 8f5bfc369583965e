package task

import android.app.Activity
import android.content.Intent
import com.miberen.mapapp.FeatureManagerProvider

/**
 * The job of the waypoint list's action 14 on one stored waypoint (WaypointListFragment, which
 * never offers that action; the code tells nothing more of it): shows the waypoint on the map.
 */
class WaypointTask(private val activity: Activity) {

    /** Opens the map on the waypoint [id]. */
    fun execute(id: Long) {
        activity.startActivity(Intent(activity, FeatureManagerProvider.get(activity).waypointsActivity())
            .setAction(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            .putExtra("wps_ids", longArrayOf(id)))
    }
}
