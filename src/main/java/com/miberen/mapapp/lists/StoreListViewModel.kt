package com.miberen.mapapp.lists

import android.app.Application
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.ListItem

/**
 * The list of one store's items and folders (waypoints, tracks, routes): those of the opened
 * folder, filtered by name ([onFilterChanged]), with their distances, in the chosen order.
 */
abstract class StoreListViewModel(app: Application) : ItemListViewModel(app) {

    override val itemsLiveData = MutableLiveData<ArrayList<ListItem>>()

    private var loadJob: Job? = null

    /** The store's items of the selection [sel] with its [args]. */
    protected abstract fun queryItems(sel: String, args: Array<String>): List<ListItem>

    /** Deletes the items [ids] from the store. */
    protected abstract fun delete(ids: LongArray)

    /** The items listed for the folder [folderId] and the name filter [query]. */
    protected open fun loadItems(folderId: Long, query: String): List<ListItem> = getItemsInFolder(folderId, query)

    override fun onFilterChanged(query: String) {
        searchQuery.value = query
        reload()
    }

    override fun reload() {
        val folderId = currentItemValue?.id ?: -1L
        val query = searchQuery.value ?: ""
        loadJob?.cancel()
        loadJob = scopeValue.launch {
            itemsLiveData.value = withContext(Dispatchers.IO) {
                ArrayList(loadItems(folderId, query)).also {
                    updateDistances(it)
                    sortItems(it, sortOrder)
                }
            }
        }
    }

    override fun getItemsInFolder(id: Long, query: String?): List<ListItem> =
        queryItems("parentId=? AND name LIKE ?", arrayOf(id.toString(), "%${query ?: ""}%"))

    override fun refreshList() = reload()

    override fun deleteItems(ids: List<Long>) {
        delete(ids.toLongArray())
        reload()
    }
}
