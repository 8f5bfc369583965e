package com.miberen.mapapp

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import model.ListItem

/**
 * Base of the list screens of stored items: a list of the items of one folder with a status line
 * that shows while the list is empty. A tap opens an item; a long press starts an action mode in
 * which taps select items.
 *
 * @param emptyTextRes Text shown when the list is empty.
 */
abstract class ItemListFragment(private val emptyTextRes: Int) : Fragment() {

    /**
     * Called when a load of the list has finished.
     */
    interface LoadCallback {
        fun onLoaded()
    }

    var lastLocation: Location? = null
    lateinit var statusView: TextView
    lateinit var listView: ListView

    /** The folder whose items are listed; -1 is the top level. */
    var folderId = -1L

    protected var actionMode: ActionMode? = null
    private val checkedIds = LinkedHashSet<Long>()
    private val checkedPositions = HashSet<Int>()

    /** The stored items with the given ids. */
    abstract fun getItemsByIds(itemIDs: LongArray?): List<ListItem>?

    /** The items in the folder [_id]. */
    abstract fun getItemsById(_id: Long): java.util.ArrayList<out ListItem>?

    /** Loads the items matching [selection] into the list, then calls [callback]. */
    abstract fun loadFilteredItems(selection: String, selectionArgs: Array<out String?>, callback: LoadCallback?)

    /** Title of the action mode for [quantity] selected items. */
    abstract fun getSelectedCountText(quantity: Int): String

    abstract fun createActionModeCallback(): ActionModeCallback

    abstract fun getItemAt(position: Int): ListItem?

    abstract fun getItemPosition(item: ListItem): Int

    /** A tap on [item] outside the action mode. */
    abstract fun onItemClicked(item: ListItem)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.item_list_fragment, container, false)
        statusView = root.findViewById(R.id.status)
        listView = root.findViewById(R.id.list)
        statusView.setText(emptyTextRes)
        listView.emptyView = statusView
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reloadItems()
    }

    /** A tap or long press on the row of [item], reported by the list adapter. */
    fun onItemClick(item: ListItem, longClick: Boolean) {
        if (actionMode == null && !longClick) {
            onItemClicked(item)
            return
        }
        val pos = getItemPosition(item)
        val checked = item.id !in checkedIds
        if (checked) {
            checkedIds.add(item.id)
            checkedPositions.add(pos)
        } else {
            checkedIds.remove(item.id)
            checkedPositions.remove(pos)
        }
        listView.setItemChecked(pos, checked)
        val mode = actionMode ?: (activity as? AppCompatActivity)?.startSupportActionMode(createActionModeCallback())
        actionMode = mode
        if (checkedIds.isEmpty()) mode?.finish()
        else mode?.apply {
            title = getSelectedCountText(checkedIds.size)
            invalidate()
        }
    }

    fun selectedItemIds(): List<Long> = checkedIds.toList()

    fun checkedIds(): MutableSet<Long> = checkedIds

    fun checkedPositions(): MutableSet<Int> = checkedPositions

    /** Clears the list and its selection, ending the action mode, before new items are shown. */
    fun resetList() {
        actionMode?.finish()
        listView.clearChoices()
        checkedIds.clear()
        checkedPositions.clear()
        listView.adapter = null
    }

    fun reloadItems() {
        loadFilteredItems("parentId=?", arrayOf(folderId.toString()), null)
    }

    /** Ends the action mode and loads the list again. */
    fun refresh() {
        actionMode?.finish()
        reloadItems()
    }

    /** The order of the list: by name. */
    fun currentSort(): Comparator<ListItem> = ItemComparators.ByName()

    fun <T : ListItem> applySort(adapter: ArrayAdapter<T>, sort: Comparator<ListItem>) {
        adapter.sort(sort)
    }

    /**
     * Action mode over the selected items. The items in [folderHiddenIds] are hidden while a folder
     * is selected, those in [singleOnlyIds] while more than one item is selected.
     */
    open inner class ActionModeCallback(
        private val folderHiddenIds: List<Int>,
        private val singleOnlyIds: List<Int>
    ) : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val folderSelected = getItemsByIds(checkedIds.toLongArray())?.any { it.isFolder } == true
            for (i in 0 until menu.size()) {
                val mi = menu.getItem(i)
                mi.isVisible = !(folderSelected && mi.itemId in folderHiddenIds) && !(checkedIds.size > 1 && mi.itemId in singleOnlyIds)
            }
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            listView.clearChoices()
            listView.requestLayout()
            checkedIds.clear()
            checkedPositions.clear()
        }
    }
}
