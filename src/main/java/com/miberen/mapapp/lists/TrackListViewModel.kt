package com.miberen.mapapp.lists

import android.app.Activity
import android.app.Application
import android.content.Intent
import app.routedb.TrackManager
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.R
import geo.GeoPoint
import geo.GeoPoint2
import model.Activity2
import model.ListItem

/**
 * The tracks and folders of [TrackListActivity] from the [TrackManager], those of the opened folder,
 * filtered by name ([onFilterChanged]).
 */
class TrackListViewModel(app: Application) : StoreListViewModel(app) {

    private val tm = TrackManager.get(app)

    override val listTitle: String
        get() = currentItemValue?.name ?: resources.getString(R.string.tracks)

    /** The first point of the track. */
    override fun getGeoPointOf(item: ListItem): GeoPoint2 = tm.getTrackPoints(item.id).firstOrNull() ?: GeoPoint()

    override fun sortItems(items: ArrayList<ListItem>, sortOrder: SortOrder) {
        if (sortOrder == SortOrder.TrackLength) items.sortByDescending { (it as? Activity2)?.length ?: 0.0 }
        else super.sortItems(items, sortOrder)
    }

    override fun queryItems(sel: String, args: Array<String>): List<ListItem> = tm.query(sel, args)

    override fun openItem(id: Long) = setCurrentItem(tm.getTrackInfo(id))

    override fun renameItem(id: Long, name: String) {
        tm.getTrackInfo(id)?.let { tm.updateTrack(id, name, it.description, it.activity) }
        reload()
    }

    override fun formatSelectionCount(count: Int): String = resources.getQuantityString(R.plurals.track_count, count, count)

    override fun delete(ids: LongArray) = tm.deleteTracks(ids)

    /**
     * Joins the segments of the checked track into one ([join]), or crops it: the map opens with
     * the track ("com.miberen.view.what" = "crop_track", "trackId").
     */
    fun handleTrackAction(activity: Activity, join: Boolean) {
        val id = checkedChildIds.singleOrNull() ?: return
        if (join) {
            tm.joinSegments(id)
            reload()
        } else {
            activity.startActivity(Intent(activity, AppContext.from(activity).getMapActivityClass())
                .setAction(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "crop_track").putExtra("trackId", id))
        }
    }
}
