/*
 * Stand-in: the map's editing modes that TileMapTouchHandler drives (editing waypoints
 * on the map, adding a waypoint at the map centre) are not in this code base and nothing starts
 * them; rebuilt they would outgrow their one caller. These let the handler run: a mode is active
 * between start() and its end, and it consumes no touch. (The route editor
 * mapedit.RouteEditController and the trim box mapedit.TrimBoxActionModeCallback are in src/main.)
 */
package mapedit

import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.BaseMapActivity
import dialogs.ListSelectionDialogFragment
import geo.GeoPoint2
import utils.MarkerStyle
import utils.MarkerSymbols

class WaypointEditController(activity: BaseMapActivity, waypointId: Long, wpIds: LongArray? = null) {
    private var active = false
    fun start() { active = true }
    fun isActive() = active
    fun onBackKey() { active = false }
    fun onLongPress(x: Float, y: Float) = false
    fun onSingleTap(e: MotionEvent) = false
    fun onTouchEvent(e: MotionEvent) = false
    fun setPoint(p: GeoPoint2, move: Boolean) {}
    fun addPoint(p: GeoPoint2) {}
    fun setStyleForNext(style: MarkerStyle?) {}
    fun setStyleForExisting(style: MarkerStyle?) {}
    fun refresh() {}

    class StyleItem(private val type: MarkerSymbols.Type) : ListSelectionDialogFragment.Item() {
        fun getSymbolType() = type
    }
}

/** An action mode that shows nothing and ends when closed. */
open class EmptyActionModeCallback : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
    override fun onDestroyActionMode(mode: ActionMode) {}
}

class AddWaypointActionModeCallback(activity: BaseMapActivity) : EmptyActionModeCallback() {
    fun updateCoordinateDisplay() {}
}
