package mapedit

import android.graphics.RectF
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import app.routedb.TrackManager
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.ResourceIds
import geo.BoundingBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The trim-box mode (TileMapTouchHandler.startTrimBoxMode): the box [box], in degrees (left west,
 * top north, right east, bottom south; null for the middle of the map), is drawn on the map and
 * dragged there ([TrimBoxOverlay], overlay 12). Its item crops the tracks shown on the map to their
 * points inside the box ([TrackManager.cropTrack]) and shows them cropped; back or close leaves
 * them as they were.
 */
class TrimBoxActionModeCallback(private val activity: BaseMapActivity, box: RectF?) : ActionMode.Callback {

    private val bounds = box?.let { BoundingBox(it.top.toDouble(), it.right.toDouble(), it.bottom.toDouble(), it.left.toDouble()) } ?: BoundingBox()

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.setTitle(ResourceIds.cropTrack)
        menu.add(Menu.NONE, MENU_CROP, 0, ResourceIds.positiveButtonLabel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        activity.getOverlayManager()?.setOverlay(OVERLAY_ID, TrimBoxOverlay(activity, bounds))
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != MENU_CROP) return false
        val ids = activity.getOverlayManager()?.getTrackOverlay()?.getTrackIds() ?: return false
        val box = BoundingBox().set(bounds).normalize()
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) { ids.forEach { TrackManager.get(activity).cropTrack(it, box) } }
            activity.loadTracks(ids)
        }
        mode.finish()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        activity.mapController?.setTrimBoxMode(null)
        activity.getOverlayManager()?.removeOverlay(OVERLAY_ID)
        activity.getMapView().invalidate()
    }

    companion object {
        private const val OVERLAY_ID = 12
        private const val MENU_CROP = 1
    }
}
