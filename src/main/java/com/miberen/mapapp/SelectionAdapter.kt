package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import model.ListItem

/**
 * Helper class for easy selection handling in adapters for RecyclerViews.
 *
 * Depending on the [SelectionMode], items are either selected after switching into
 * selection mode with a long-click, or directly with a single-click.
 * An optional icon view is shown as a checkbox indicating, if the item
 * at the given position is selected or not, and toggles its selection when clicked.
 */
abstract class SelectionAdapter<T : ListItem, VH : SelectableViewHolder>(
    protected val context: Context,
    items: List<T>,
    private val selectionListener: SelectionListener<T>,
    initialSelection: Set<Long>? = null
) :
    RecyclerView.Adapter<VH>() {

    val items: MutableList<T> = ArrayList(items)

    private var clearOnSelect = false

    protected val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Defines, how to select.
     */
    enum class SelectionMode {
        /**
         * Long-click the item and then do a single-click to select or unselect the item.
         */
        LongCLickToSwitchSelectionMode,

        /**
         * Selection mode is by default be active and a single click toggles the selection of the given item.
         * This implied, that the main tap-action (usually a single-click) also controls the selection.
         */
        SingleClickSelect
    }

    /**
     * Interface to listen for selection changes, for example if the UI has to be updated and
     * if one or more items were selected or unselected.
     */
    interface SelectionListener<T> {
        /**
         * Called, if the selection changed.
         */
        fun onSelectionChanged(selectedIds: Set<Long>, item: T?)

        /**
         * Called, if an item is clicked and selection is disabled.
         */
        fun onItemClicked(id: Long)

        /**
         * Returns true, if the selection of the given item must not be changed from its icon view.
         */
        fun isSelectionLocked(item: T): Boolean
    }

    /**
     * Only SingleClickSelect reads this. When false, selecting an item first clears all others, so
     * at most one stays selected. When true, selections accumulate.
     */
    var deselectPrevious = true

    var selectionMode: SelectionMode = SelectionMode.LongCLickToSwitchSelectionMode
        set(selMode) {
            // Switching back to long-click mode does not reset selectionEnabled.
            if (selMode == SelectionMode.SingleClickSelect) {
                selectionEnabled = true
            }
            field = selMode
        }

    /**
     * In LongCLickToSwitchSelectionMode this decides whether a click toggles the item or goes to
     * onItemClicked. It turns true on the first long-click selection and false when the last id is
     * removed.
     */
    private var selectionEnabled = false
    private val selectedIds = HashSet<Long>()

    /**
     * This returns the backing set itself, so changes made by callers alter the selection.
     */
    val selectedIdSet: HashSet<Long>
        get() = selectedIds

    val selectedItems: List<T>
        get() = itemsForIds(selectedIds)

    /**
     * A non-empty initial selection starts in selection mode, so single clicks toggle right away.
     */
    init {
        if (initialSelection?.isNotEmpty() == true) {
            selectedIds.addAll(initialSelection)
            selectionEnabled = true
        }
    }


    protected fun bindSelectable(
        selectableViewHolder: VH,
        id: Long,
        pos: Int,
        iconView: SelectableImageView?
    ) {
        val isSelected = selectedIds.contains(id)

        (selectableViewHolder.itemView as? Checkable)?.isChecked = isSelected
        selectableViewHolder.setSelected(isSelected)

        iconView?.isChecked = isSelected

        iconView?.setOnClickListener {
            // The item and its position are looked up at click time.
            val curPos = selectableViewHolder.adapterPosition
            if (curPos == RecyclerView.NO_POSITION) return@setOnClickListener
            val item = items[curPos]
            if (!selectionListener.isSelectionLocked(item)) {
                when (selectionMode) {
                    SelectionMode.LongCLickToSwitchSelectionMode -> {
                        toggleItem(selectableViewHolder.itemView, item, curPos)
                    }

                    SelectionMode.SingleClickSelect -> {
                        toggleItemSingle(selectableViewHolder.itemView, item, curPos)
                    }
                }
            }
        }

        // Click listeners are attached at bind time, so a later mode change reaches a row only
        // after it is rebound.
        bindClickMode(selectableViewHolder.itemView, id, pos)
    }

    private fun bindClickMode(view: View, id: Long, pos: Int) {
        when (selectionMode) {
            SelectionMode.LongCLickToSwitchSelectionMode -> setupLongClick(view, id, pos)
            SelectionMode.SingleClickSelect -> setupSingleClick(view, id, pos)
        }
    }

    private fun setupLongClick(view: View, id: Long, pos: Int) {
        val item = items[pos]
        view.setOnClickListener {
            toggleItem(view, item, pos)
        }

        view.setOnLongClickListener {
            // Once selection mode is on, the long-click is not consumed, so it falls through to
            // normal handling.
            if (selectionEnabled) return@setOnLongClickListener false
            if (!selectedIds.contains(id)) {
                if (clearOnSelect) {
                    selectedIds.clear()
                    notifyDataSetChanged()
                }
                selectedIds.add(id)
                updateSelectionState(pos)
                selectionListener.onSelectionChanged(selectedIds, item)
            }
            true
        }
    }

    private fun setupSingleClick(view: View, id: Long, pos: Int) {
        val item = items[pos]
        view.setOnClickListener { toggleItemSingle(view, item, pos) }
    }

    private fun updateSelectionState(pos: Int) {
        // Selection mode stays on while at least one id is selected. The row is rebound only when
        // that state flips.
        val newState = selectedIds.isNotEmpty()
        if (newState != selectionEnabled) {
            selectionEnabled = newState
            notifyItemChanged(pos)
        }
    }

    /**
     * Get all item positions for the given IDs.
     */
    private fun positionsForIds(ids: Array<Long>): List<Int> {
        val positions = ArrayList<Int>()
        for (id in ids) {
            items.forEachIndexed { index, item ->
                if (item.id == id) positions.add(index)
            }
        }
        return positions
    }

    /**
     * The result keeps adapter order, not the order of ids.
     */
    private fun itemsForIds(ids: Collection<Long>): List<T> {
        val items = ArrayList<T>()
        this.items.forEach { item ->
            if (ids.contains(item.id)) items.add(item)
        }
        return items
    }

    /**
     * Toggles the selection of the given item, if selection is enabled.
     * Otherwise the click is forwarded to the [SelectionListener].
     */
    private fun toggleItem(view: View, item: T, pos: Int) {
        val id = item.id
        if (selectionEnabled) {
            val isIdSelected = selectedIds.contains(id)
            val newState = !isIdSelected

            (view as? Checkable)?.isChecked = newState

            if (!isIdSelected) {
                selectedIds.add(id)
            } else {
                selectedIds.remove(id)
                // Only a removal can empty the set, so the enabled state is rechecked only here.
                updateSelectionState(pos)
            }
            notifyItemChanged(pos)
            selectionListener.onSelectionChanged(selectedIds, item)
        } else {
            selectionListener.onItemClicked(id)
        }
    }

    private fun toggleItemSingle(view: View, item: T, pos: Int) {
        val id = item.id
        val isIdSelected = selectedIds.contains(id)
        val newState = !isIdSelected

        (view as? Checkable)?.isChecked = newState

        if (!isIdSelected) {
            if (!deselectPrevious) {
                // The old rows are notified before the clear so they redraw unchecked. The
                // positions must be collected while the ids are still in the set.
                val oldPositions = this@SelectionAdapter.positionsForIds(this@SelectionAdapter.selectedIds.toTypedArray())
                oldPositions.forEach { notifyItemChanged(it) }
                selectedIds.clear()
            }
            selectedIds.add(id)
        } else {
            selectedIds.remove(id)
        }
        notifyItemChanged(pos)
        selectionListener.onSelectionChanged(selectedIds, item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun clearSelection() {
        selectionEnabled = false
        // Positions are gathered before clearing, because an empty set would map to no rows.
        val oldPositions = positionsForIds(this@SelectionAdapter.selectedIds.toTypedArray())
        oldPositions.forEach { notifyItemChanged(it) }
        selectedIds.clear()
    }

    fun removeItems(ids: Array<Long>) {
        // remove from the end so that the remaining positions stay valid
        val positions = positionsForIds(ids).sortedDescending()
        positions.forEach {
            items.removeAt(it)
            notifyItemRemoved(it)
        }
        selectedIds.removeAll(ids.toSet())
        // The listener fires with a null item even if none of the ids were present.
        selectionListener.onSelectionChanged(selectedIds, null)
    }
}
