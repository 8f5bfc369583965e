package com.miberen.mapapp.lists

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.routedb.RouteDatabase
import com.miberen.mapapp.R
import geo.GeoPoint
import geo.GeoPoint2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.ListItem
import model.RouteInfo

/**
 * The routes and folders of [RouteListActivity] from the [RouteDatabase], those of the opened folder,
 * filtered by name ([onFilterChanged]).
 */
class RouteListViewModel(app: Application) : ItemListViewModel(app) {

    private val db = RouteDatabase.get(app)

    override val itemsLiveData = MutableLiveData<ArrayList<ListItem>>()

    override val listTitle: String
        get() = currentItemValue?.name ?: resources.getString(R.string.routes)

    override fun onFilterChanged(query: String) {
        searchQuery.value = query
        reload()
    }

    /** The first point of the route. */
    override fun getGeoPointOf(item: ListItem): GeoPoint2 = db.firstRoutePoint(item.id) ?: GeoPoint()

    override fun sortItems(items: ArrayList<ListItem>, sortOrder: SortOrder) {
        if (sortOrder == SortOrder.RouteLength) items.sortByDescending { (it as? RouteInfo)?.distance ?: 0.0 }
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
        db.queryRoutes("parentId=? AND name LIKE ?", arrayOf(id.toString(), "%${query ?: ""}%"), null, null)

    override fun openItem(id: Long) = setCurrentItem(db.getRouteInfo(id))

    override fun refreshList() = reload()

    override fun renameItem(id: Long, name: String) {
        db.getRouteInfo(id)?.let {
            it.name = name
            db.updateRouteInfo(it)
        }
        reload()
    }

    override fun formatSelectionCount(count: Int): String = resources.getQuantityString(R.plurals.route_count, count, count)

    override fun deleteItems(ids: List<Long>) {
        db.deleteRoutes(ids.toLongArray())
        reload()
    }
}
