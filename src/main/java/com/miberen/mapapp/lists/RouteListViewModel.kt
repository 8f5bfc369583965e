package com.miberen.mapapp.lists

import android.app.Application
import app.routedb.RouteDatabase
import com.miberen.mapapp.R
import geo.GeoPoint
import geo.GeoPoint2
import model.ListItem
import model.RouteInfo

/**
 * The routes and folders of [RouteListActivity] from the [RouteDatabase], those of the opened folder,
 * filtered by name ([onFilterChanged]).
 */
class RouteListViewModel(app: Application) : StoreListViewModel(app) {

    private val db = RouteDatabase.get(app)

    override val listTitle: String
        get() = currentItemValue?.name ?: resources.getString(R.string.routes)

    /** The first point of the route. */
    override fun getGeoPointOf(item: ListItem): GeoPoint2 = db.firstRoutePoint(item.id) ?: GeoPoint()

    override fun sortItems(items: ArrayList<ListItem>, sortOrder: SortOrder) {
        if (sortOrder == SortOrder.RouteLength) items.sortByDescending { (it as? RouteInfo)?.distance ?: 0.0 }
        else super.sortItems(items, sortOrder)
    }

    override fun queryItems(sel: String, args: Array<String>): List<ListItem> = db.queryRoutes(sel, args, null, null)

    override fun openItem(id: Long) = setCurrentItem(db.getRouteInfo(id))

    override fun renameItem(id: Long, name: String) {
        db.getRouteInfo(id)?.let {
            it.name = name
            db.updateRouteInfo(it)
        }
        reload()
    }

    override fun formatSelectionCount(count: Int): String = resources.getQuantityString(R.plurals.route_count, count, count)

    override fun delete(ids: LongArray) = db.deleteRoutes(ids)
}
