/*
 * Keeps the state behind a list screen: a list of items supplied by subclasses, its sort order,
 * the current folder item, and a selection split into selected folder ids and checked child ids.
 * The constructor reads a stored map center from preferences and takes the device's last known
 * location. If there is a location, it publishes a place name through reverse geocoding when
 * internet permission is granted, and otherwise the formatted coordinates. updateDistances writes
 * the "dist" and "distMapCenter" extras that the distance sort orders compare. Subclasses supply
 * loading, filtering, folder contents and item actions.
 */
package com.miberen.mapapp.lists

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ItemComparators
import search.ReverseGeocodeRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import geo.GeoPoint
import geo.GeoPoint2 as IGeoPoint
import model.ListItem
import R.AppLog
import R.BitmapCache
import R.GeoCalc
import R.LocationUtils
import R.PermissionUtils

/**
 * View model to be used for the [ListActivity]
 */
abstract class ItemListViewModel(app: Application) : AndroidViewModel(app) {

    enum class SortOrder {
        Date, Name, DistanceDeviceLocation, DistanceMapCenter, TrackLength, RouteLength
    }

    private var currentItem: ListItem? = null
    private var checkedIds: Set<Long>? = null

    /**
     * Setting the order sorts the loaded list in place and assigns the same list back to the live
     * data so observers are notified; with no list loaded, only the field changes.
     */
    var sortOrder = SortOrder.Date
        set(value) {
            field = value

            itemsLiveData.value?.also { items ->
                sortItems(items, value)
                itemsLiveData.value = items
            }
        }

    /**
     * Id of the item that was current before the last setCurrentItem call; -1 stands for no item.
     */
    private var currentItemId = -1L
    /**
     * Scroll positions keyed by item id, with -1 for the level shown when no item is current.
     */
    private val itemPositions = hashMapOf<Long, Int>()

    val selectionActive = MutableLiveData(false)

    private val scope = CoroutineScope(Dispatchers.Main)

    val selectedIds = hashSetOf<Long>()
    val checkedChildIds = hashSetOf<Long>()

    val selectionTitle = MutableLiveData<String?>(null)

    private val mapCenter: GeoPoint
    val database by lazy { BitmapCache(app.applicationContext) }
    private var lastLocation = LocationUtils.lastKnownLocation(app.applicationContext)
    private val formatter = CoordFormatFactory.fromDefaultPreferences(app.applicationContext)

    protected val resources: Resources = app.resources

    private val distanceCalc = GeoCalc()

    val searchQuery = MutableLiveData("")
    val locationName = MutableLiveData<String?>(null)

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
        // Stored as ints and converted with GeoPoint.toDegrees; a missing key reads as 0.
        val lat = GeoPoint.toDegrees(prefs.getInt("map.lat", 0))
        val lon = GeoPoint.toDegrees(prefs.getInt("map.lon", 0))
        mapCenter = GeoPoint(lat, lon)

        lastLocation?.also { location ->
            val ctx = getApplication<Application>().applicationContext

            if (PermissionUtils.hasInternetPermission(ctx)) {
                // A null or blank result falls back to the coordinates joined by ", ", the same
                // text used without internet permission.
                ReverseGeocodeRunner.reversePhoton(ctx, location.latitude, location.longitude) { name ->
                    locationName.value = if (name.isNullOrBlank()) formatter.formatCoords(location.latitude, location.longitude, ", ") else name
                }
            } else {
                locationName.value = formatter.formatCoords(location.latitude, location.longitude, ", ")
            }
        }
    }

    /**
     * Returns -1 both when there is no current item and when no position was stored for it.
     */
    val currentPosition: Int
        get() = itemPositions[currentItem?.id ?: -1L] ?: -1

    val currentItemValue: ListItem?
        get() = currentItem

    /**
     * The id of the item being left is saved first, so a later storePosition files the scroll
     * position under that item rather than the new one.
     */
    fun setCurrentItem(item: ListItem?) {
        currentItemId = currentItem?.id ?: -1L
        currentItem = item
        selectionActive.value = item != null
        refreshList()
    }

    /**
     * Date, TrackLength and RouteLength all fall through to the date comparator here; the distance
     * orders depend on the extras written by updateDistances.
     */
    protected open fun sortItems(items: ArrayList<ListItem>, sortOrder: SortOrder) {
        when (sortOrder) {
            SortOrder.Name -> items.sortWith(ItemComparators.ByName())
            SortOrder.DistanceDeviceLocation -> items.sortWith(ItemComparators.ByProperty("dist"))
            SortOrder.DistanceMapCenter -> items.sortWith(ItemComparators.ByProperty("distMapCenter"))
            else -> items.sortWith(ItemComparators.ByDate())
        }
    }

    /**
     * Stores under currentItemId, the item that was current before the last setCurrentItem.
     */
    fun storePosition(i: Int) {
        itemPositions[currentItemId] = i
    }

    var checkedIdSet: Set<Long>?
        get() = checkedIds
        set(value) {
            checkedIds = value
        }

    val hasLocation: Boolean
        get() = lastLocation != null

    /**
     * A new list each time, folder ids first and then child ids.
     */
    val allSelectedIds: ArrayList<Long>
        get() {
            return ArrayList<Long>().apply {
                addAll(selectedIds)
                addAll(checkedChildIds)
            }
        }

    /**
     * Applies one toggle of item: if it is in checkedIds it is added, otherwise removed. A folder
     * also adds or removes every item returned by getItemsInFolder. For example, checking a folder
     * with 3 items and then one loose item gives 1 selected id and 4 checked child ids, and the
     * title is formatSelectionCount(4). Only the child count appears in the title.
     */
    fun updateSelection(checkedIds: Set<Long>, item: ListItem?) {
        if (checkedIds.isEmpty()) {
            selectedIds.clear()
            checkedChildIds.clear()
            selectionTitle.value = null
        } else {
            item?.also {
                if (checkedIds.contains(it.id)) { // item selected
                    AppLog.debug("item selected: ${it.id}")
                    when (it.isFolder) {
                        true -> {
                            selectedIds.add(it.id)
                            val items = getItemsInFolder(it.id)
                            val ids = items.map { itm -> itm.id }
                            checkedChildIds.addAll(ids)
                        }
                        else -> checkedChildIds.add(it.id)
                    }
                } else { // item de-selected
                    AppLog.debug("item de-selected: ${it.id}")
                    when (it.isFolder) {
                        true -> {
                            selectedIds.remove(it.id)
                            val items = getItemsInFolder(it.id)
                            val ids = items.map { itm -> itm.id }
                            // Also drops children that had been checked individually before the
                            // folder was unchecked.
                            checkedChildIds.removeAll(ids.toSet())
                        }
                        else -> checkedChildIds.remove(it.id)
                    }
                }
            }

            if (selectedIds.isEmpty() && checkedChildIds.isEmpty()) {
                selectionTitle.value = null
            } else {
                selectionTitle.value = formatSelectionCount(checkedChildIds.size)
            }
        }
        this.checkedIds = checkedIds
    }

    fun clearSelection() {
        selectedIds.clear()
        checkedChildIds.clear()
        checkedIds = null
        selectionTitle.value = null
    }

    /**
     * Folders get no extras. "dist" is written only when a last location is known; "distMapCenter"
     * is always written.
     */
    protected fun updateDistances(items: List<ListItem>) {
        if (items.isNotEmpty()) {
            for (item in items) {
                if (item.isFolder.not()) {
                    val point = getGeoPointOf(item)
                    lastLocation?.also { location ->
                        item.putExtra("dist", distanceCalc.distance(location, point))
                    }
                    item.putExtra("distMapCenter", distanceCalc.distance(mapCenter, point))
                }
            }
        }
    }

    /**
     * A linear search of the currently loaded list only; returns null when no list is loaded.
     */
    fun findItemById(id: Long): ListItem? {
        return itemsLiveData.value?.firstOrNull { it.id == id }
    }

    protected val scopeValue: CoroutineScope
        get() = scope

    abstract val listTitle: String

    abstract fun onFilterChanged(query: String)

    abstract fun getGeoPointOf(item: ListItem): IGeoPoint

    abstract fun reload()

    /**
     * The live data must only be updated from the **main thread**.
     */
    abstract val itemsLiveData: MutableLiveData<ArrayList<ListItem>>

    /**
     * Returns the items in the folder with the given id.
     */
    abstract fun getItemsInFolder(id: Long, query: String? = null): List<ListItem>

    abstract fun openItem(id: Long)

    abstract fun refreshList()

    abstract fun renameItem(id: Long, name: String)

    abstract fun formatSelectionCount(count: Int): String

    /** Deletes the items [ids] and lists the rest. */
    abstract fun deleteItems(ids: List<Long>)

    companion object
}
