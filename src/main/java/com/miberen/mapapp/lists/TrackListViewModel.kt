package com.miberen.mapapp.lists

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import app.routedb.TrackManager
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.R
import geo.GeoPoint
import geo.GeoPoint2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Activity2
import model.ListItem

/**
 * The tracks and folders of [TrackListActivity] from the [TrackManager], those of the opened folder,
 * filtered by name ([onFilterChanged]).
 */
class TrackListViewModel(app: Application) : ItemListViewModel(app) {

    private val tm = TrackManager.get(app)

    override val itemsLiveData = MutableLiveData<ArrayList<ListItem>>()

    override val listTitle: String
        get() = currentItemValue?.name ?: resources.getString(R.string.tracks)

    override fun onFilterChanged(query: String) {
        searchQuery.value = query
        reload()
    }

    /** The first point of the track. */
    override fun getGeoPointOf(item: ListItem): GeoPoint2 = tm.getTrackPoints(item.id).firstOrNull() ?: GeoPoint()

    override fun sortItems(items: ArrayList<ListItem>, sortOrder: SortOrder) {
        if (sortOrder == SortOrder.TrackLength) items.sortByDescending { (it as? Activity2)?.length ?: 0.0 }
        else super.sortItems(items, sortOrder)
    }

    override fun reload() {
        val folderId = currentItemValue?.id ?: -1L
        scopeValue.launch {
            val items = withContext(Dispatchers.IO) {
                ArrayList<ListItem>(getItemsInFolder(folderId, searchQuery.value)).also {
                    updateDistances(it)
                    sortItems(it, sortOrder)
                }
            }
            itemsLiveData.value = items
        }
    }

    override fun getItemsInFolder(id: Long, query: String?): List<ListItem> =
        tm.query("parentId=? AND name LIKE ?", arrayOf(id.toString(), "%${query ?: ""}%"))

    override fun openItem(id: Long) = setCurrentItem(tm.getTrackInfo(id))

    override fun refreshList() = reload()

    override fun renameItem(id: Long, name: String) {
        tm.getTrackInfo(id)?.let { tm.updateTrack(id, name, it.description, it.activity) }
        reload()
    }

    override fun formatSelectionCount(count: Int): String = resources.getQuantityString(R.plurals.track_count, count, count)

    override fun deleteItems(ids: List<Long>) {
        tm.deleteTracks(ids.toLongArray())
        reload()
    }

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
