package com.miberen.mapapp.lists

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingServiceConnection
import dialog.NameDialogFragment
import dialogs.MessageDialogFragment
import R.FragmentLauncher

/**
 * Base of the list screens of stored items (waypoints, tracks): the items of the current folder as
 * the view model ([getListViewModel]) lists them, the sort menu, and selection by long click with
 * the action mode of [ListActionModeCallback]; its "action" entry deletes the selection once
 * confirmed. The back key leaves an opened folder first.
 */
abstract class ItemListActivity : AppCompatActivity(), MessageDialogFragment.ResultListener, NameDialogFragment.Listener {

    lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View

    var actionMode: ActionMode? = null

    /** The tracking service while the screen is in front. */
    var trackingConnection: TrackingServiceConnection? = null

    /** The sort entries of the options menu; subclasses add theirs. */
    lateinit var sortMenu: SubMenu

    abstract fun getLayoutResId(): Int

    abstract fun getListViewModel(): ItemListViewModel

    /** Lists the items of the folder [id]. */
    abstract fun openFolder(id: Long)

    /** Shows the checked items on the map. */
    open fun openWaypointsView() {}

    /** Opens the editor of the item [id]. */
    open fun openEditWaypoint(id: Long) {}

    /** Opens the details of the item [id]. */
    open fun showItemDetails(id: Long) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        recyclerView = findViewById(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        emptyView = findViewById(R.id.empty)
        onBackPressedDispatcher.addCallback(this) {
            val vm = getListViewModel()
            if (vm.currentItemValue != null) vm.setCurrentItem(null) else finish()
        }
    }

    override fun onResume() {
        super.onResume()
        trackingConnection = TrackingServiceConnection(this)
    }

    override fun onPause() {
        super.onPause()
        trackingConnection?.unbind()
        trackingConnection = null
    }

    /** The sort order stored under [key], null when none is. */
    fun getStoredSortOrder(key: String): ItemListViewModel.SortOrder? =
        ItemListViewModel.SortOrder.entries.getOrNull(getPreferences(MODE_PRIVATE).getInt(key, -1))

    /** Keeps the scroll position of the list before its adapter is replaced. */
    fun clearListSelection() {
        (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition().takeIf { it >= 0 }
            ?.let { getListViewModel().storePosition(it) }
    }

    /** Shows the empty text for an empty list, else goes back to the folder's scroll position. */
    fun updateEmptyState() {
        val count = recyclerView.adapter?.itemCount ?: 0
        emptyView.visibility = if (count == 0) View.VISIBLE else View.GONE
        getListViewModel().currentPosition.takeIf { it in 0 until count }?.let { recyclerView.scrollToPosition(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        sortMenu = menu.addSubMenu(Menu.NONE, MENU_SORT, 5, R.string.sort)
        sortMenu.add(Menu.NONE, MENU_SORT_DATE, 0, R.string.sort_by_date)
        sortMenu.add(Menu.NONE, MENU_SORT_NAME, 1, R.string.sort_by_name)
        sortMenu.add(Menu.NONE, MENU_SORT_DISTANCE, 2, R.string.sort_by_distance)
        sortMenu.add(Menu.NONE, MENU_SORT_MAP_CENTER, 3, R.string.sort_by_map_center)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val order = when (item.itemId) {
            MENU_SORT_DATE -> ItemListViewModel.SortOrder.Date
            MENU_SORT_NAME -> ItemListViewModel.SortOrder.Name
            MENU_SORT_DISTANCE -> ItemListViewModel.SortOrder.DistanceDeviceLocation
            MENU_SORT_MAP_CENTER -> ItemListViewModel.SortOrder.DistanceMapCenter
            else -> return super.onOptionsItemSelected(item)
        }
        getListViewModel().sortOrder = order
        return true
    }

    /** Ends the selection. */
    fun hideSelectedItems() {
        actionMode?.finish()
    }

    /**
     * Edits the one checked item in its editor, or renames the one selected folder.
     */
    fun editSelection(title: String) {
        val vm = getListViewModel()
        if (vm.selectedIds.isEmpty()) {
            vm.checkedChildIds.singleOrNull()?.let { openEditWaypoint(it) }
        } else vm.selectedIds.singleOrNull()?.let { id ->
            FragmentLauncher.launch(this, NameDialogFragment.create(ACTION_RENAME, title, vm.findItemById(id)?.name, longArrayOf(id)))
        }
    }

    fun showFolderDetails(id: Long) = openFolder(id)

    fun showInMap(replace: Boolean) = openWaypointsView()

    override fun onDialogResult(action: Int, returnData: Intent?) {
        if (action == ACTION_DELETE) {
            val vm = getListViewModel()
            vm.deleteItems(vm.allSelectedIds)
            actionMode?.finish()
        }
    }

    override fun onNameEntered(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        if (actionCode == ACTION_RENAME && itemIds?.size == 1) getListViewModel().renameItem(itemIds[0], name)
    }

    companion object {
        /** The dialog action of the confirmed "action" entry of [ListActionModeCallback]. */
        const val ACTION_DELETE = 2
        private const val ACTION_RENAME = 3

        private const val MENU_SORT = 130
        private const val MENU_SORT_DATE = 131
        private const val MENU_SORT_NAME = 132
        /** Visible only while the device's location is known. */
        const val MENU_SORT_DISTANCE = 133
        private const val MENU_SORT_MAP_CENTER = 134
    }
}
