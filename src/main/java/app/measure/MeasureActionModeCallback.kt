package app.measure

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import app.listeners.TrackOverlay
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.ResString
import model.Waypoint
import R.GeoUtils
import R.UnitFormatter

/**
 * The measuring mode on the map (the waypoint list's Measure): the [waypoints] joined in their
 * order as a path (overlay 13), and the path's length in the user's distance unit as the mode's
 * subtitle. Closing the mode takes the path off the map.
 */
class MeasureActionModeCallback(private val activity: BaseMapActivity, private val waypoints: List<Waypoint>) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.setTitle(ResString.measure)
        mode.subtitle = UnitFormatter.formatDistance(GeoUtils.pathLength(waypoints), null).format(activity)
        activity.getOverlayManager()?.setOverlay(OVERLAY_ID, TrackOverlay(activity).apply { setPoints(waypoints) })
        activity.getMapView().invalidate()
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false

    override fun onDestroyActionMode(mode: ActionMode) {
        activity.getOverlayManager()?.removeOverlay(OVERLAY_ID)
        activity.getMapView().invalidate()
    }

    companion object {
        private const val OVERLAY_ID = 13
    }
}
