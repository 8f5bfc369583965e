package com.miberen.mapapp.lists

import android.app.Application
import app.routedb.PlaceDatabase
import com.miberen.mapapp.R
import geo.GeoPoint2
import model.ListItem
import model.Waypoint

/**
 * The waypoints and folders of [WaypointListActivity] from the [PlaceDatabase]: those of the opened
 * folder, or, in the flat view ([toggleView]), all waypoints; filtered by name ([onFilterChanged]).
 */
class WaypointListViewModel(app: Application) : StoreListViewModel(app) {

    private val db = PlaceDatabase.get(app)

    private var flatView = false

    override val listTitle: String
        get() = currentItemValue?.name ?: resources.getString(R.string.waypoints)

    override fun getGeoPointOf(item: ListItem): GeoPoint2 = item as Waypoint

    /** All waypoints in the flat view, else those of the folder. */
    override fun loadItems(folderId: Long, query: String): List<ListItem> =
        if (flatView) db.query("name LIKE ? AND itemType=0", arrayOf("%$query%")) else super.loadItems(folderId, query)

    override fun queryItems(sel: String, args: Array<String>): List<ListItem> = db.query(sel, args)

    override fun openItem(id: Long) = setCurrentItem(db.getWaypoint(id))

    override fun renameItem(id: Long, name: String) {
        db.getWaypoint(id)?.let {
            it.name = name
            db.updateWaypoint(it)
        }
        reload()
    }

    override fun formatSelectionCount(count: Int): String = resources.getQuantityString(R.plurals.waypoint_count, count, count)

    override fun delete(ids: LongArray) = db.deleteWaypoints(ids)

    /** Switches between the folders and the flat list of all waypoints. */
    fun toggleView() {
        flatView = !flatView
        reload()
    }
}
