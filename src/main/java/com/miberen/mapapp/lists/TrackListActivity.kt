/*
 * Shows tracks and track folders from TrackListViewModel in a RecyclerView, and turns taps and
 * menu choices into intents for the details, edit and map screens. onCreate restores the saved
 * sort order and then observes two LiveData streams. Each item emission rebuilds the adapter. Each
 * selection title starts, retitles or ends the contextual action mode. The adapter reports clicks
 * and selection changes back to the view model, and the action mode reads the view model's checked
 * ids to decide which actions are enabled. The sort order is written to preferences in onPause,
 * and the list is reloaded in onResume.
 */
package com.miberen.mapapp.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R
import dialogs.DbItemFragment
import R.FragmentLauncher
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.AppResourceIdsSecondary
import com.miberen.mapapp.EditTrackActivity
import res.LayoutIds
import com.miberen.mapapp.ResDrawable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.SelectionAdapter
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.TrackThumbnailLoader
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import model.Activity2
import R.DateUtils
import R.MeasureValue
import R.UnitFormatter
import R.setStringOrHide

class TrackListActivity : ItemListActivity() {

    override fun getLayoutResId(): Int = R.layout.item_list_activity

    /**
     * Scoped to this activity by viewModels(), and also handed to the base ItemListActivity
     * through getListViewModel, so both read and write the same selection and sort state.
     */
    private val viewModel: TrackListViewModel by viewModels()

    override fun getListViewModel(): ItemListViewModel = viewModel

    /**
     * Shares the checked tracks (the store's export dialog, type 2).
     */
    fun exportTracks() {
        // The checked ids are copied into an array when the dialog is built, so later selection
        // changes do not reach the dialog; with nothing checked the array is empty.
        FragmentLauncher.launch(this, DbItemFragment().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 2)
                putLongArray("dbItemIDs", viewModel.checkedChildIds.toLongArray())
            }
        })
    }

    override fun showItemDetails(id: Long) {
        startActivity(Intent(this, TrackDetailsFragmentActivity::class.java).putExtra("trackId", id))
    }

    /**
     * Shows the checked tracks on the map ("com.miberen.view.what" = "com.miberen.view.track_ids",
     * ids in "track_ids").
     */
    override fun openWaypointsView() {
        val ids = viewModel.checkedChildIds.toLongArray()
        // With nothing checked, no map activity is started.
        if (ids.isEmpty()) return
        // The map activity class is looked up at runtime through AppContext rather than named
        // here; the ids travel as a long array in "track_ids".
        startActivity(Intent(this, AppContext.from(this).getMapActivityClass()).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "com.miberen.view.track_ids").putExtra("track_ids", ids))
    }

    override fun openEditWaypoint(itemId: Long) {
        // Uses the same "trackId" extra key that the details screens are given.
        val intent = Intent(this, EditTrackActivity::class.java)
        intent.putExtra("trackId", itemId)
        startActivity(intent)
    }

    override fun openFolder(folderId: Long) {
        // Folders open inside this list by moving the view model to that item, not by starting a
        // new activity.
        getListViewModel().openItem(folderId)
    }

    /**
     * Menu item ids matched by onOptionsItemSelected, onPrepareOptionsMenu and the action mode
     * callback; MENU_TRACK_EXPORT_ALL is only looked up here, never added.
     */
    companion object {
        private const val MENU_TRACK_EXPORT_ALL = 133
        private const val MENU_ORDER_BY_LENGTH = 135
        private const val MENU_CROP_TRACK = 200
        private const val MENU_JOIN_TRACKS = 201
        private const val MENU_EXPORT = 202
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied only when a stored value exists, otherwise the view model keeps its default;
        // this happens before the observers are attached.
        val sortOrder = getStoredSortOrder("trackListSortOrder")
        if (sortOrder != null) {
            viewModel.sortOrder = sortOrder
        }
        // Every emission rebuilds the adapter, keeping only Activity2 items, and invalidates the
        // options menu so onPrepareOptionsMenu reads hasLocation again.
        viewModel.itemsLiveData.observe(this) { tracks ->
            invalidateOptionsMenu()
            setupAdapter(tracks.filterIsInstance<Activity2>())
        }
        // A non-null title means a selection is active; null ends the action mode.
        viewModel.selectionTitle.observe(this) { title ->

            if (title != null) {
                // The elvis operator reuses an open action mode, so repeated titles only retitle
                // it instead of stacking new modes.
                actionMode = actionMode ?: startSupportActionMode(ActionModeCallback())
                actionMode?.title = title

            } else {
                actionMode?.finish()
                // Cleared so the next non-null title starts a fresh action mode.
                actionMode = null
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Runs first because the length entry is appended to sortMenu, which the base class sets
        // up.
        super.onCreateOptionsMenu(menu)
        sortMenu.add(0, MENU_ORDER_BY_LENGTH, 0, ResourceIds.orderByTrackLength)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the view model's sort order changes here; every other item falls through to the
        // base class.
        if (item.itemId == MENU_ORDER_BY_LENGTH) {
            viewModel.sortOrder = ItemListViewModel.SortOrder.TrackLength
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Stored as the enum ordinal under the key read back in onCreate, so reordering the
        // SortOrder constants changes what saved values mean.
        with(getPreferences(MODE_PRIVATE).edit()) {
            this?.putInt("trackListSortOrder", viewModel.sortOrder.ordinal)
            this?.apply()
        }

    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // findItem may return null, and the safe call then skips it; otherwise the item shows only
        // when the view model reports a location.
        menu.findItem(MENU_TRACK_EXPORT_ALL)?.isVisible = viewModel.hasLocation
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to the foreground, for example after the details or edit screen
        // closes.
        viewModel.refreshList()
    }

    private fun setupAdapter(trackInfos: List<Activity2>) {
        val selectionListener = object : SelectionAdapter.SelectionListener<Activity2> {
            // An id not found in the view model is ignored; a folder navigates within the list,
            // and any other item opens its details with "trackId".
            override fun onItemClicked(id: Long) {
                val item = viewModel.findItemById(id)
                if (item != null) {
                    if (item.isFolder) {
                        viewModel.setCurrentItem(item)
                    } else {
                        startActivity(Intent(this@TrackListActivity, TrackDetailsFragmentActivity::class.java).apply {
                            putExtra("trackId", item.id)
                        })
                    }
                }
            }

            override fun isSelectionLocked(clickedItem: Activity2): Boolean = canSelect(clickedItem)

            // Invalidating the action mode makes onPrepareActionMode re-evaluate which actions are
            // enabled for the new selection.
            override fun onSelectionChanged(checkedIDs: Set<Long>, selectedItem: Activity2?) {
                notifySelectionChanged(checkedIDs, selectedItem)
            }

            private fun canSelect(clickedItem: Activity2): Boolean {
                return false
            }

            private fun notifySelectionChanged(checkedIDs: Set<Long>, item: Activity2?) {
                viewModel.updateSelection(checkedIDs, item)
                actionMode?.invalidate()
            }
        }
        // The old selection is cleared, and the new adapter is seeded from checkedIdSet (empty
        // when null), so checked rows survive a list reload.
        clearListSelection()
        recyclerView.adapter =
                TrackListAdapter(this, trackInfos, selectionListener, viewModel.checkedIdSet ?: emptySet()).apply {
                    selectionMode = SelectionAdapter.SelectionMode.LongCLickToSwitchSelectionMode
                    deselectPrevious = true
                }
        // Called after the adapter is replaced so the empty view reflects the new list.
        updateEmptyState()
    }

    /**
     * Adds the crop, join and share actions to the base list action mode and routes their clicks
     * to the view model or to exportTracks.
     */
    private inner class ActionModeCallback(title: String? = null) :
            ListActionModeCallback(this@TrackListActivity, recyclerView, title) {

        private val menuActions = HashMap<Int, Any>()

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(mode, menu)

            menu.apply {
                // Order values 20 to 22 sort these after lower-ordered items; crop and join show
                // as icons when there is room, and share gets no show-as-action flag.
                add(
                    0,
                    MENU_CROP_TRACK,
                    20,
                    ResourceIds.cropTrack
                )
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                add(
                    0,
                    MENU_JOIN_TRACKS,
                    21,
                    ResourceIds.joinTracks
                )
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                add(0, MENU_EXPORT, 22, ResourceIds.share)
            }

            val configs = AppContext.from(this@TrackListActivity).getTrackActions(this@TrackListActivity)
            configs?.forEach { }
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Crop and join are enabled only when exactly one child id is checked; for example,
            // with two tracks checked both are disabled.
            val enabled = getListViewModel().checkedChildIds.size == 1
            menu.findItem(MENU_CROP_TRACK).isEnabled = enabled
            menu.findItem(MENU_JOIN_TRACKS).isEnabled = enabled

            return super.onPrepareActionMode(mode, menu)
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                // Crop and join share handleTrackAction; the boolean is false for crop and true
                // for join.
                MENU_CROP_TRACK -> {
                    viewModel.handleTrackAction(this@TrackListActivity, false)
                    return true
                }
                MENU_JOIN_TRACKS -> {
                    viewModel.handleTrackAction(this@TrackListActivity, true)
                    return true
                }
                MENU_EXPORT -> {
                    exportTracks()
                    return true
                }
                else -> {

                    if (this.menuActions.containsKey(item.itemId)) {
                        val selectedIDs = viewModel.allSelectedIds

                        if (selectedIDs.size == 1) {
                            Bundle().apply {
                                putLong("trackId", selectedIDs.single())
                            }
                        } else {
                            Toast.makeText(this@TrackListActivity, "Please select one track !", Toast.LENGTH_SHORT).show()
                        }
                        return true
                    }
                }
            }
            // Ids not handled above go to ListActionModeCallback.
            return super.onActionItemClicked(mode, item)
        }
    }

    /**
     * Binds Activity2 items to track rows and leaves selection handling to SelectionAdapter
     * through bindSelectable.
     */
    private class TrackListAdapter(
        ctx: Context, trackInfos: List<Activity2>,
        selectionChangeListener: SelectionAdapter.SelectionListener<Activity2>,
        checkedIds: Set<Long>
    ) : SelectionAdapter<Activity2, TrackViewHolder>(ctx, trackInfos, selectionChangeListener, checkedIds) {

        /**
         * A single MeasureValue is reused for every distance formatted by this adapter.
         */
        private val unitFormat = MeasureValue()

        /**
         * Redraws only when refresh is true; position -1 redraws the whole list, and any other
         * value redraws just that row.
         */
        private val thumbnailLoader = TrackThumbnailLoader(ctx) { refresh: Boolean, position: Int ->
            if (refresh) {
                if (position != -1) {
                    notifyItemChanged(position)
                } else {
                    notifyDataSetChanged()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder =
                TrackViewHolder(inflater.inflate(LayoutIds.trackListItem, parent, false))

        override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
            bindTrackItem(holder, position)
        }

        fun bindTrackItem(holder: TrackViewHolder, position: Int) {
            val item = items[position]

            with(holder) {

                nameView.text = item.name

                // Recycled holders may still show track data, so a folder row explicitly hides
                // every track-specific view.
                if (item.isFolder) {
                    // if it is a folder show a folder icon ...
                    thumbnail.imageView.setImageDrawable(ContextCompat.getDrawable(context, ResDrawable.folderIcon))
                    thumbnail.visibility = View.VISIBLE

                    badgeView.setText(ResourceIds.folder)
                    badgeView.visibility = View.VISIBLE

                    timeView.visibility = View.GONE
                    subtitleView.visibility = View.GONE
                    distanceView.visibility = View.GONE
                    statsView.visibility = View.GONE
                    durationView.visibility = View.GONE
                    countView.visibility = View.GONE

                } else {
                    // otherwise show the track details ...
                    val bitmap = thumbnailLoader.loadThumbnail(context, item.id, holder.thumbnail.imageView, position)
                    thumbnail.visibility = if (bitmap != null) {
                        thumbnail.setImageBitmap(bitmap)
                        View.VISIBLE
                    } else View.GONE

                    timeView.text = DateUtils.formatDateTime(item.time)
                    timeView.visibility = View.VISIBLE

                    // Each of these views shows its text or is hidden when the value is absent.
                    subtitleView.setStringOrHide(item.subtitle)
                    badgeView.setStringOrHide(item.badge)

                    // An unknown duration shows a fixed placeholder string instead of formatted
                    // elapsed time.
                    if (!item.isDurationUnknown) {
                        durationView.text = UnitFormatter.formatElapsedText(item.duration)
                    } else {
                        durationView.setText(ResourceIds.unknownDuration)
                    }
                    durationView.visibility = View.VISIBLE

                    statsView.text =
                            context.getString(
                                ResourceIds.trackLengthFormat,
                                UnitFormatter.formatDistance(item.length, unitFormat).format(context)
                            )
                    statsView.visibility = View.VISIBLE

                    // The segment label appears only for two or more segments; for example, 1
                    // segment hides it, while 3 selects the plural form filled with 3.
                    countView.visibility = if (!item.isFolder && item.segmentCount >= 2) {
                        countView.text =
                                context.resources.getQuantityString(
                                    AppResourceIdsSecondary.trackSegments,
                                    item.segmentCount,
                                    item.segmentCount
                                )
                        View.VISIBLE
                    } else View.GONE

                    // The "dist" extra is cast to Double and is shown only when the item carries
                    // it.
                    if (item.hasExtra("dist")) {
                        distanceView.text =
                                UnitFormatter.formatDistance(
                                    item.getExtra("dist") as Double,
                                    unitFormat
                                ).format(context)
                        distanceView.visibility = View.VISIBLE
                    } else {
                        distanceView.visibility = View.GONE
                    }
                }
                // Runs after the content is bound, with the thumbnail as the view that shows the
                // selection state.
                bindSelectable(holder, item.id, position, thumbnail)
            }
        }

    }

    /**
     * Looks up each row's views once when the row is inflated, so binding does not search the view
     * tree again.
     */
    private class TrackViewHolder(itemView: View) : SelectableViewHolder(itemView) {

        val thumbnail: SelectableImageView = itemView.findViewById(ViewIds.trackThumbnail)
        val timeView: TextView = itemView.findViewById(ViewIds.trackTime)
        val subtitleView: TextView = itemView.findViewById(ViewIds.trackSubtitle)
        val nameView: TextView = itemView.findViewById(ViewIds.trackName)
        val badgeView: TextView = itemView.findViewById(ViewIds.trackBadge)
        val distanceView: TextView = itemView.findViewById(ViewIds.trackDistance)
        val durationView: TextView = itemView.findViewById(ViewIds.trackDuration)
        val statsView: TextView = itemView.findViewById(ViewIds.trackStats)
        val countView: TextView = itemView.findViewById(ViewIds.trackCount)

        /**
         * Applies the state to every text view; the thumbnail is not set here because
         * bindSelectable receives it separately.
         */
        override fun setSelected(selected: Boolean) {
            timeView.isSelected = selected
            subtitleView.isSelected = selected
            nameView.isSelected = selected
            badgeView.isSelected = selected
            distanceView.isSelected = selected
            durationView.isSelected = selected
            statsView.isSelected = selected
            countView.isSelected = selected
        }
    }

}
