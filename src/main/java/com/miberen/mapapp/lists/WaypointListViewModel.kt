package com.miberen.mapapp.lists

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.routedb.PlaceDatabase
import com.miberen.mapapp.R
import geo.GeoPoint2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.ListItem
import model.Waypoint

/**
 * The waypoints and folders of [WaypointListActivity] from the [PlaceDatabase]: those of the opened
 * folder, or, in the flat view ([toggleView]), all waypoints; filtered by name ([onFilterChanged]).
 */
class WaypointListViewModel(app: Application) : ItemListViewModel(app) {

    private val db = PlaceDatabase.get(app)

    private var flatView = false

    override val itemsLiveData = MutableLiveData<ArrayList<ListItem>>()

    override val listTitle: String
        get() = currentItemValue?.name ?: resources.getString(R.string.waypoints)

    override fun onFilterChanged(query: String) {
        searchQuery.value = query
        reload()
    }

    override fun getGeoPointOf(item: ListItem): GeoPoint2 = item as Waypoint

    override fun reload() {
        val folderId = currentItemValue?.id ?: -1L
        val query = searchQuery.value ?: ""
        scopeValue.launch {
            val items = withContext(Dispatchers.IO) {
                val sel = StringBuilder("name LIKE ?")
                val args = arrayListOf("%$query%")
                if (flatView) sel.append(" AND itemType=0") else {
                    sel.append(" AND parentId=?")
                    args.add(folderId.toString())
                }
                ArrayList<ListItem>(db.query(sel.toString(), args.toTypedArray())).also {
                    updateDistances(it)
                    sortItems(it, sortOrder)
                }
            }
            itemsLiveData.value = items
        }
    }

    override fun getItemsInFolder(id: Long, query: String?): List<ListItem> =
        db.query("parentId=? AND name LIKE ?", arrayOf(id.toString(), "%${query ?: ""}%"))

    override fun openItem(id: Long) = setCurrentItem(db.getWaypoint(id))

    override fun refreshList() = reload()

    override fun renameItem(id: Long, name: String) {
        db.getWaypoint(id)?.let {
            it.name = name
            db.updateWaypoint(it)
        }
        reload()
    }

    override fun formatSelectionCount(count: Int): String = resources.getQuantityString(R.plurals.waypoint_count, count, count)

    override fun deleteItems(ids: List<Long>) {
        db.deleteWaypoints(ids.toLongArray())
        reload()
    }

    /** Switches between the folders and the flat list of all waypoints. */
    fun toggleView() {
        flatView = !flatView
        reload()
    }
}
