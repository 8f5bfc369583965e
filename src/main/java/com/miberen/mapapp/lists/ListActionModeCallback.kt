/*
 * Builds the contextual action bar shown while list items are selected and routes its clicks to
 * ItemListActivity, reading the selection held by the list view model. When a subclass supplies
 * menuItems, the item and folder detail entries move into a submenu next to those extra entries.
 * onPrepareActionMode shows the item details entry only when exactly one child is checked, and the
 * folder details entry only when exactly one folder is selected. Ending the mode clears the
 * adapter's selection and the view model's selection.
 */
package com.miberen.mapapp.lists

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.StringRes
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.SelectionAdapter
import com.miberen.mapapp.R
import common.R as CommonR
import dialogs.MessageDialogFragment
import R.FragmentLauncher

abstract class ListActionModeCallback(
    private val listActivity: ItemListActivity,
    private val recyclerView: RecyclerView,
    private val title: String?,
) : ActionMode.Callback {

    /**
     * An empty list keeps the detail entries at the top level; a non-empty one moves them into a
     * submenu.
     */
    open val menuItems = listOf<ActionMenuEntry>()


    /**
     * Ids not matched in onActionItemClicked return false there, so the subclass must handle them;
     * an id equal to one of the ACTION_ID constants would be taken by the base class instead.
     */
    class ActionMenuEntry(val id: Int, @StringRes val titleRes: Int)

    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            ACTION_ID_HIDE_SELECTION -> {
                listActivity.hideSelectedItems()
                return true
            }
            // Opens a confirmation dialog with action code 2. With no folder selected, the message
            // shows only the item count. Otherwise, for 2 folders and 5 items, it reads the folder
            // plural for 2 followed by " (" + formatSelectionCount(5) + ")", wrapped in
            // selection_confirm_msg_x.
            ACTION_ID_INVERT_SELECTION -> {
                val ctx = listActivity.applicationContext
                val vmodel = listActivity.getListViewModel()
                val selectedIds = vmodel.selectedIds
                val childIds = vmodel.checkedChildIds
                val msgDlg = MessageDialogFragment()
                val args = Bundle()
                args.putInt("action", 2)

                if (selectedIds.size == 0) {
                    val itemsCount = childIds.size
                    args.putString(
                        "msg",
                        ctx.getString(R.string.selection_confirm_msg_x, vmodel.formatSelectionCount(itemsCount))
                    )
                } else {
                    val itemsCount = childIds.size
                    val foldersCount = selectedIds.size
                    val msg = StringBuilder()
                    msg.append(ctx.resources.getQuantityString(R.plurals.folder_count, foldersCount, foldersCount))
                    msg.append(" (").append(vmodel.formatSelectionCount(itemsCount)).append(")")
                    args.putString(
                        "msg",
                        ctx.getString(R.string.selection_confirm_msg_x, msg.toString())
                    )
                }
                args.putString("bt.pos.txt", ctx.getString(CommonR.string.bt_action))
                msgDlg.arguments = args
                FragmentLauncher.launch(listActivity, msgDlg)

                return true
            }
            ACTION_ID_EDIT -> {
                listActivity.editSelection(listActivity.getListViewModel().listTitle)
                return true
            }
            ACTION_ID_INVERT_ITEM_SELECTION -> {
                // Uses the first checked child; the entry is only visible when exactly one is
                // checked.
                listActivity.getListViewModel().checkedChildIds.firstOrNull()?.also { listActivity.showItemDetails(it) }
                return true
            }
            ACTION_ID_ROUTE_ITEM -> {
                // The first selected folder id; nothing happens when no folder is selected.
                val item = listActivity.getListViewModel().selectedIds.firstOrNull()

                if (item != null) {
                    listActivity.showFolderDetails(item)
                }
                return true
            }
            ACTION_ID_DISPLAY_IN_MAP -> {
                // The display entry passes true and the add entry passes false.
                listActivity.showInMap(true)
                return true
            }
            ACTION_ID_DISPLAY_IN_MAP_ADD -> {
                listActivity.showInMap(false)
                return true
            }
        }
        return false
    }

    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        // A show-as-action value of 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM; the order arguments 2,
        // 6, 8, 10 and 12 fix the entries' relative positions.
        menu.add(
            Menu.NONE,
            ACTION_ID_HIDE_SELECTION,
            Menu.NONE,
            R.string.hide_selection
        ).setShowAsAction(1)
        menu.add(Menu.NONE, ACTION_ID_EDIT, 2, R.string.bt_edit).setShowAsAction(1)
        if (menuItems.isEmpty()) {
            menu.add(
                Menu.NONE,
                ACTION_ID_INVERT_ITEM_SELECTION,
                6,
                R.string.item_details
            ).setShowAsAction(1)
            menu.add(Menu.NONE, ACTION_ID_ROUTE_ITEM, Menu.NONE, R.string.folder_details).setShowAsAction(1)
        } else {
            // Submenu id 42 has no branch in onActionItemClicked; only its children dispatch.
            val submenu = menu.addSubMenu(Menu.NONE, 42, 6, R.string.item_details)
            submenu.add(
                Menu.NONE,
                ACTION_ID_INVERT_ITEM_SELECTION,
                Menu.NONE,
                R.string.item_details
            ).setShowAsAction(1)
            submenu.add(Menu.NONE, ACTION_ID_ROUTE_ITEM, Menu.NONE, R.string.folder_details).setShowAsAction(1)
            for (item in menuItems) {
                submenu.add(Menu.NONE, item.id, Menu.NONE, item.titleRes).setShowAsAction(1)
            }
        }

        menu.add(
            Menu.NONE,
            ACTION_ID_DISPLAY_IN_MAP,
            8,
            R.string.lbltext_display_in_map
        ).setShowAsAction(1)
        menu.add(
            Menu.NONE,
            ACTION_ID_DISPLAY_IN_MAP_ADD,
            10,
            R.string.add_to_map
        ).setShowAsAction(1)
        menu.add(Menu.NONE, ACTION_ID_INVERT_SELECTION, 12, CommonR.string.bt_action).setShowAsAction(1)

        // Without a title, the action mode keeps its default title.
        title?.let { actionMode.title = it}

        return true
    }

    override fun onDestroyActionMode(actionMode: ActionMode) {
        // Fails with a ClassCastException unless the adapter is a SelectionAdapter.
        val adapter = recyclerView.adapter as SelectionAdapter<*, *>

        // The adapter clear is posted to run later on the view's thread, while the view model
        // selection is cleared right away.
        recyclerView.post { adapter.clearSelection() }
        listActivity.getListViewModel().clearSelection()
    }

    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val vmodel = listActivity.getListViewModel()

        val menuItemInvert = menu.findItem(ACTION_ID_INVERT_ITEM_SELECTION)
        menuItemInvert?.isVisible = vmodel.checkedChildIds.size == 1

        val menuItemRoute = menu.findItem(ACTION_ID_ROUTE_ITEM)
        menuItemRoute.isVisible = vmodel.selectedIds.size == 1

        return true
    }

    companion object {
        private const val ACTION_ID_HIDE_SELECTION = 1
        private const val ACTION_ID_INVERT_SELECTION = 2
        private const val ACTION_ID_EDIT = 3
        private const val ACTION_ID_INVERT_ITEM_SELECTION = 4
        private const val ACTION_ID_ROUTE_ITEM = 5
        private const val ACTION_ID_DISPLAY_IN_MAP = 10
        private const val ACTION_ID_DISPLAY_IN_MAP_ADD = 11
    }
}
