package mapedit

import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import app.listeners.TrackOverlay
import app.routedb.RouteDatabase
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.R
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import model.RouteBundle
import model.RouteInfo
import model.Waypoint
import res.StringRes

/**
 * Edits the points of a route on the map, a new one or the stored route [routeId], as the map's
 * touch handler drives it: a long press adds the pressed place, [setPoint] and [addWaypoint] add
 * my location or a waypoint. Its action mode takes back the last point or saves the route through
 * the map's save dialog (TileMapTouchHandler.showSaveRouteDialog); the points are drawn as a line
 * (overlay 11).
 */
class RouteEditController(private val activity: BaseMapActivity, private val routeId: Long = -1L) : ActionMode.Callback {

    private val points = ArrayList<GeoPoint>()
    private var info = RouteInfo(-1L, activity.getString(StringRes.defaultRouteName))
    private val overlay = TrackOverlay(activity)

    /** The action mode while the route is edited. */
    var actionMode: ActionMode? = null
        private set

    fun start() {
        if (routeId != -1L) {
            val db = RouteDatabase.get(activity)
            db.getRouteInfo(routeId)?.let { info = it }
            db.getRoutePoints(routeId)?.let { points.addAll(it) }
        }
        activity.getOverlayManager()?.setOverlay(OVERLAY_ID, overlay)
        refresh()
        actionMode = activity.startSupportActionMode(this)
    }

    fun isActive() = actionMode != null

    fun cancel() {
        actionMode?.finish()
    }

    fun getRouteId() = routeId

    /** Adds the place pressed at [x], [y]. */
    fun onLongPress(x: Float, y: Float): Boolean {
        activity.getMapView().screenToWorld(x, y, GeoPoint())?.let { setPoint(it, false) }
        return true
    }

    /** Taps go to the map. */
    @Suppress("UNUSED_PARAMETER")
    fun onSingleTap(e: MotionEvent) = false

    /** Touches go to the map. */
    @Suppress("UNUSED_PARAMETER")
    fun onTouchEvent(e: MotionEvent) = false

    /** Adds [p] as the next point, or with [move] puts the last point there. */
    fun setPoint(p: GeoPoint2, move: Boolean) {
        val point = GeoPoint().copyFrom(p)
        if (move && points.isNotEmpty()) points[points.size - 1] = point else points.add(point)
        refresh()
    }

    /** Adds the waypoint [wp] as the next point, labelled with its name. */
    fun addWaypoint(wp: Waypoint) {
        points.add(GeoPoint(wp.latitude, wp.longitude).apply { setAttribute("label", wp.name) })
        refresh()
    }

    private fun refresh() {
        overlay.setPoints(ArrayList(points))
        actionMode?.invalidate()
        activity.getMapView().invalidate()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.setTitle(R.string.edit_route)
        menu.add(Menu.NONE, MENU_UNDO, 0, R.string.route_undo_point)
        menu.add(Menu.NONE, MENU_SAVE, 1, R.string.route_save)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.findItem(MENU_UNDO).isEnabled = points.isNotEmpty()
        menu.findItem(MENU_SAVE).isEnabled = points.size >= 2
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_UNDO -> if (points.isNotEmpty()) points.removeAt(points.size - 1)
            MENU_SAVE -> {
                activity.mapController?.showSaveRouteDialog(false, RouteBundle(info, BoundingBox.fromPoints(points), ArrayList(points)))
                mode.finish()
                return true
            }
            else -> return false
        }
        refresh()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        actionMode = null
        activity.getOverlayManager()?.removeOverlay(OVERLAY_ID)
        activity.getMapView().invalidate()
    }

    companion object {
        private const val OVERLAY_ID = 11
        private const val MENU_UNDO = 1
        private const val MENU_SAVE = 2
    }
}
