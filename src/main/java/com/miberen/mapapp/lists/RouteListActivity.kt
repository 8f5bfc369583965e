package com.miberen.mapapp.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.BaseColumns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import app.dialogs.RouteEditFragment
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.R
import com.miberen.mapapp.ResDrawable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.SelectionAdapter
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import dialogs.DbItemFragment
import model.RouteInfo
import R.DateUtils
import R.FragmentLauncher
import R.MeasureValue
import R.UnitFormatter
import R.setStringOrHide

/**
 * The stored routes and route folders (the drawer's "Routes"). A tap on a route shows it on the map
 * with its details; the selection can be shown on the map, shared, edited or deleted.
 */
class RouteListActivity : ItemListActivity() {

    private val viewModel: RouteListViewModel by viewModels()

    override fun getLayoutResId(): Int = R.layout.item_list_activity

    override fun getListViewModel(): ItemListViewModel = viewModel

    override fun openFolder(id: Long) = viewModel.openItem(id)

    /** Shows the checked routes on the map. */
    override fun openWaypointsView() = showOnMap(viewModel.checkedChildIds.toLongArray(), false)

    /** Shows the route [id] on the map with its details panel. */
    override fun showItemDetails(id: Long) = showOnMap(longArrayOf(id), true)

    /** Edits name and description of the route [id]. */
    override fun openEditWaypoint(id: Long) {
        FragmentLauncher.launch(this, RouteEditFragment().apply { arguments = Bundle().apply { putLong(BaseColumns._ID, id) } })
    }

    /**
     * Opens the map with the routes [ids] ("com.miberen.view.what" = "com.miberen.view.route_ids",
     * ids in "route_ids"; "routeId" asks for the details of the first).
     */
    private fun showOnMap(ids: LongArray, details: Boolean) {
        if (ids.isEmpty()) return
        startActivity(Intent(this, AppContext.from(this).getMapActivityClass()).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "com.miberen.view.route_ids").putExtra("route_ids", ids)
            .apply { if (details) putExtra("routeId", ids[0]) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getStoredSortOrder(PREFS_KEY_SORT_ORDER)?.let { viewModel.sortOrder = it }
        viewModel.itemsLiveData.observe(this) { setupAdapter(it.filterIsInstance<RouteInfo>()) }
        viewModel.selectionTitle.observe(this) { title ->
            if (title != null) {
                actionMode = actionMode ?: startSupportActionMode(ActionModeCallback())
                actionMode?.title = title
                actionMode?.invalidate()
            } else {
                actionMode?.finish()
                actionMode = null
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        sortMenu.add(0, MENU_ORDER_BY_LENGTH, 4, R.string.orderByRouteLength)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_ORDER_BY_LENGTH) return super.onOptionsItemSelected(item)
        viewModel.sortOrder = ItemListViewModel.SortOrder.RouteLength
        return true
    }

    override fun onResume() {
        super.onResume()
        viewModel.refreshList()
    }

    override fun onPause() {
        super.onPause()
        getPreferences(MODE_PRIVATE).edit().putInt(PREFS_KEY_SORT_ORDER, viewModel.sortOrder.ordinal).apply()
    }

    private fun setupAdapter(routes: List<RouteInfo>) {
        val listener = object : SelectionAdapter.SelectionListener<RouteInfo> {
            override fun isSelectionLocked(clickedItem: RouteInfo) = false

            override fun onSelectionChanged(selectedIds: Set<Long>, item: RouteInfo?) {
                viewModel.updateSelection(selectedIds, item)
                actionMode?.invalidate()
            }

            override fun onItemClicked(id: Long) {
                val item = viewModel.findItemById(id) ?: return
                if (item.isFolder) viewModel.setCurrentItem(item) else showItemDetails(id)
            }
        }
        clearListSelection()
        recyclerView.adapter = RouteAdapter(this, routes, listener, viewModel.checkedIdSet ?: emptySet()).apply {
            selectionMode = SelectionAdapter.SelectionMode.LongCLickToSwitchSelectionMode
            deselectPrevious = true
        }
        updateEmptyState()
    }

    private inner class ActionModeCallback : ListActionModeCallback(this@RouteListActivity, recyclerView, null) {
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(actionMode, menu)
            menu.add(0, MENU_SHARE, 22, ResourceIds.share)
            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            if (menuItem.itemId != MENU_SHARE) return super.onActionItemClicked(actionMode, menuItem)
            FragmentLauncher.launch(this@RouteListActivity, DbItemFragment().apply {
                arguments = Bundle().apply {
                    putInt("dbItemType", 3)
                    putLongArray("dbItemIDs", viewModel.checkedChildIds.toLongArray())
                }
            })
            return true
        }
    }

    private class RouteAdapter(
        ctx: Context, routes: List<RouteInfo>, listener: SelectionAdapter.SelectionListener<RouteInfo>, checkedIds: Set<Long>
    ) : SelectionAdapter<RouteInfo, RouteViewHolder>(ctx, routes, listener, checkedIds) {

        private val mv = MeasureValue()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RouteViewHolder(inflater.inflate(R.layout.li_2l, parent, false))

        override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
            val route = items[position]
            holder.icon.setImageResource(if (route.isFolder) ResDrawable.folder else ResDrawable.routes)
            holder.title.text = DateUtils.formatDateTime(route.time)
            holder.name.text = route.name
            holder.description.setStringOrHide(route.description)
            holder.length.text = if (route.isFolder) null
                else context.getString(R.string.routeLengthFormat, UnitFormatter.formatDistance(route.distance, mv).format(context))
            holder.distance.text = (route.getExtra("dist") as? Double)?.let { UnitFormatter.formatDistance(it, mv).format(context) }
            bindSelectable(holder, route.id, position, holder.icon)
        }
    }

    private class RouteViewHolder(v: View) : SelectableViewHolder(v) {
        val icon: SelectableImageView = v.findViewById(R.id.photo)
        val title: TextView = v.findViewById(R.id.title)
        val name: TextView = v.findViewById(R.id.subtitle)
        val description: TextView = v.findViewById(R.id.note)
        val length: TextView = v.findViewById(R.id.coords)
        val distance: TextView = v.findViewById(R.id.distance)

        override fun setSelected(selected: Boolean) {
            name.isSelected = selected
            title.isSelected = selected
        }
    }

    companion object {
        private const val PREFS_KEY_SORT_ORDER = "routeListSortOrder"
        private const val MENU_ORDER_BY_LENGTH = 135
        private const val MENU_SHARE = 202
    }
}
