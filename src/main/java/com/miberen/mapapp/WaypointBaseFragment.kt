package com.miberen.mapapp

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.ui.WaypointListAdapter
import dialog.FolderChooserFragment
import model.ListItem
import model.Waypoint
import R.LocationUtils

/**
 * Base of the waypoint list fragment: an [ItemListFragment] whose selection is split into the
 * selected folders and waypoints, with the sort modes 0 (name), 1 (date), 2 (distance from here)
 * and the folder chooser that moves the selection.
 */
abstract class WaypointBaseFragment(private val emptyTextRes: Int) : ItemListFragment(emptyTextRes),
    AdapterView.OnItemClickListener {

    private val folders = ArrayList<Waypoint>()
    private val waypoints = ArrayList<Waypoint>()
    private var sort = 0
    private var content: View? = null

    /** Shows the list beside a details pane (large screens). */
    val isTwoPane: Boolean get() = resources.getBoolean(LayoutBoolRes.dualPane)

    /** Moves the selected waypoints into the folder [folderId]. */
    abstract fun moveToFolder(folderId: Long)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.onCreateView(inflater, container, savedInstanceState)
        listView.onItemClickListener = this
        listView.setOnItemLongClickListener { _, _, position, _ ->
            getItemAt(position)?.let { onItemClick(it, true) }
            true
        }
        return root
    }

    /** A tap outside the action mode opens a folder in place. */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = getItemAt(position) ?: return
        if (item.isFolder && actionMode == null) {
            folderId = item.id
            refreshList()
        } else onItemClick(item, false)
    }

    /** Loads the list again. */
    open fun refreshList() = refresh()

    fun setContentView(view: View?) {
        content = view
    }

    fun contentView(): View = content!!

    fun listView(): ListView = listView

    fun emptyView(): TextView = statusView

    fun emptyString(): String = getString(emptyTextRes)

    /** The device's position, null when unknown. */
    fun currentLocation(): Location? = lastLocation ?: LocationUtils.lastKnownLocation(requireContext())?.also { lastLocation = it }

    fun selectedIds(): List<Long> = selectedItemIds()

    fun selectedFolders() = folders

    fun selectedWaypoints() = waypoints

    /** Drops the selection, before the list is filled anew. */
    fun clearSelection() {
        folders.clear()
        waypoints.clear()
        checkedIds().clear()
        checkedPositions().clear()
        listView.clearChoices()
    }

    /** The selection made of the folder and waypoint lists; starts, updates or ends the action mode. */
    fun updateSelection() {
        checkedIds().apply {
            clear()
            folders.forEach { add(it.id) }
            waypoints.forEach { add(it.id) }
        }
        val mode = actionMode ?: if (checkedIds().isEmpty()) null
            else (activity as? AppCompatActivity)?.startSupportActionMode(createActionModeCallback())
        actionMode = mode
        if (checkedIds().isEmpty()) mode?.finish()
        else mode?.apply {
            title = getSelectedCountText(checkedIds().size)
            invalidate()
        }
    }

    fun finishActionMode() {
        actionMode?.finish()
    }

    fun sortMode() = sort

    /** Sorts the list by name (0), date (1) or distance from here (2), folders first. */
    fun applySort(adapter: WaypointListAdapter?, mode: Int) {
        sort = mode
        val byName = compareBy<Waypoint> { it.name.lowercase() }
        val loc = currentLocation()
        val byMode: Comparator<in Waypoint> = when {
            mode == 1 -> compareByDescending { it.time }
            mode == 2 && loc != null -> DistanceComparator().apply {
                latitude = loc.latitude
                longitude = loc.longitude
            }
            else -> byName
        }
        adapter?.sort(compareByDescending<Waypoint> { it.isFolder }.then(byMode))
    }

    /** Lets the user choose the folder the selected waypoints go to (titled [title]). */
    fun showAddFolderDialog(list: ArrayList<Waypoint>, title: String) {
        if (list.isEmpty()) return
        FolderChooserFragment.create(title).show(childFragmentManager, "folders")
    }

    /** The folders the selection can move to. */
    fun getFolderItems(): List<ListItem> = getItemsById(-1L)?.filter { it.isFolder } ?: emptyList()

    /** Takes the selected rows into the folder and waypoint lists. */
    private fun syncSelection() {
        folders.clear()
        waypoints.clear()
        for (i in 0 until listView.count) {
            val wp = getItemAt(i) as? Waypoint ?: continue
            if (wp.id in checkedIds()) (if (wp.isFolder) folders else waypoints).add(wp)
        }
    }

    /**
     * Action mode over the selection: the entries [folderHiddenIds] are hidden while a folder is
     * selected, [singleOnlyIds] while more than one item is.
     */
    open inner class BaseActionModeCallback(folderHiddenIds: List<Int>, singleOnlyIds: List<Int>) :
        ActionModeCallback(folderHiddenIds, singleOnlyIds) {

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            syncSelection()
            return super.onPrepareActionMode(mode, menu)
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            super.onDestroyActionMode(mode)
            folders.clear()
            waypoints.clear()
        }

        fun setItemEnabled(menu: Menu, id: Int, enabled: Boolean) {
            menu.findItem(id)?.isEnabled = enabled
        }
    }
}
