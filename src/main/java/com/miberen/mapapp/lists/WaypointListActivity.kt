/*
 * Lists stored waypoints and folders from a WaypointListViewModel in a RecyclerView. It turns
 * selections and menu taps into intents for the map, editor, details and coordinate screens, and
 * into tracking through RouteSaver. Each emission of the view model's items live data rebuilds a
 * WaypointAdapter with the current checked ids and refreshes the options menu. The selection title
 * live data starts, retitles or ends a contextual action mode. The sort order is read from the
 * activity's preferences in onCreate and written back in onPause, and onResume asks the view model
 * to reload. Rows decode photo thumbnails off the main thread into the view model's bitmap cache
 * and redraw once a bitmap is ready.
 */
package com.miberen.mapapp.lists

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.collection.LongSparseArray
import model.Waypoint
import app.routedb.PlaceDatabase
import R.AppLog
import R.FragmentLauncher
import dialogs.DbItemFragment
import R.BitmapCache
import R.DateUtils
import R.MapLauncher
import R.MeasureValue
import util.ThumbnailDecoder
import R.UnitFormatter
import R.setStringOrHide
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.ResDrawable
import com.miberen.mapapp.ResLayout
import com.miberen.mapapp.ResString
import com.miberen.mapapp.RouteSaver
import com.miberen.mapapp.SelectionAdapter
import com.miberen.mapapp.ThumbnailStorage
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.WaypointIconProvider
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import com.miberen.mapapp.wizard.ImportLauncher
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Show a list of stored Waypoints.
 */
class WaypointListActivity : ItemListActivity() {

    /**
     * Returned by getLayoutResId; nothing in this class reassigns it, so the base layout is always
     * item_list_activity.
     */
    private var layoutId = R.layout.item_list_activity

    /**
     * The viewModels delegate creates the view model lazily on first access, scoped to this
     * activity, so it keeps its items, selection and sort order across configuration changes.
     */
    private val viewModel by viewModels<WaypointListViewModel>()

    override fun getLayoutResId(): Int = layoutId

    /**
     * The base class works through this ItemListViewModel, which is the same instance as
     * viewModel, so both names see the same items and checked ids.
     */
    override fun getListViewModel(): ItemListViewModel {
        return viewModel
    }

    /**
     * Sends every checked id to the map in one ACTION_VIEW intent, in the checked set's iteration
     * order rather than list order; with nothing checked no activity starts.
     */
    override fun openWaypointsView() {
        val selectedWpIds = viewModel.checkedChildIds
        if (selectedWpIds.isNotEmpty()) {
            val intent = Intent(this, AppContext.from(this).getMapActivityClass()).apply {
                action = Intent.ACTION_VIEW
                // The map activity reads "com.miberen.view.what" to decide how to treat the ids in
                // "wps_ids".
                putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                putExtra("wps_ids", selectedWpIds.toLongArray())
            }
            startActivity(intent)
        }
    }

    /**
     * The editor receives the id under "wpId", while the details screen uses "wp.id"; each target
     * activity has its own key.
     */
    override fun openEditWaypoint(id: Long) {
        val intent = Intent(this, EditWaypointActivity::class.java)
        intent.putExtra("wpId", id)
        startActivity(intent)
    }

    override fun showItemDetails(id: Long) {
        startActivity(Intent(this, WaypointDetailsActivity::class.java).putExtra("wp.id", id))
    }

    /**
     * A folder opens inside this list through the view model rather than in a new activity.
     */
    override fun openFolder(id: Long) {
        getListViewModel().openItem(id)
    }

    /**
     * Works like openWaypointsView, but tags the intent "measure_wps" and sends the ids in the
     * order the rows are shown.
     */
    private fun openMeasureActivity() {
        // the map joins the waypoints in the list's order
        val order = viewModel.itemsLiveData.value?.map { it.id } ?: emptyList()
        // Example: rows ordered [7, 3, 9] with {9, 7} checked gives [7, 9]. A checked id missing
        // from the list gets indexOf -1 and sorts first; with no items loaded every id gets -1 and
        // the stable sort keeps the set order.
        val selectedWpIds = viewModel.checkedChildIds.sortedBy { order.indexOf(it) }
        if (selectedWpIds.isNotEmpty()) {
            val intent = Intent(this, AppContext.from(this).getMapActivityClass()).apply {
                action = Intent.ACTION_VIEW
                putExtra("com.miberen.view.what", "measure_wps")
                putExtra("wps_ids", selectedWpIds.toLongArray())
            }
            startActivity(intent)
        }
    }

    /**
     * Custom enhancement of the ListActionModeCallback
     */
    private inner class SelectionActionModeCallback(title: String? = null) : ListActionModeCallback(this@WaypointListActivity, recyclerView,
        title) {

        /**
         * Exposed through the menuItems override; the edit-coordinates entry goes this way, while
         * the other entries are added directly in onCreateActionMode.
         */
        private val actionItems = listOf(
            ListActionModeCallback.ActionMenuEntry(MAIN_MENU_ID_TO_COORDS, ResString.edit_coordinates),
        )

        override val menuItems: List<ListActionModeCallback.ActionMenuEntry>
            get() = actionItems

        /**
         * Acts on the first checked id only, because onPrepareActionMode enables this entry only
         * when exactly one item is checked. Returns quietly when the id no longer resolves to an
         * item.
         */
        private fun openOnMap() {
            val listViewModel = getListViewModel()
            val wp = listViewModel.findItemById(listViewModel.checkedChildIds.first()) as Waypoint? ?: return
            MapLauncher.navigateTo(obj = wp, ctx = this@WaypointListActivity)
        }

        /**
         * Returns early when no tracking service is bound. Finishes this activity only when
         * RouteSaver.trackWaypoint reports true.
         */
        private fun startTracking() {
            val trackingService = trackingConnection?.getTrackingService() ?: return

            val listViewModel = getListViewModel()
            val wp = listViewModel.findItemById(listViewModel.checkedChildIds.first()) as Waypoint? ?: return

            if (RouteSaver.trackWaypoint(this@WaypointListActivity, trackingService, wp)) {
                finish()
            }
        }

        /**
         * Uses the same single-selection lookup as openOnMap and hands the waypoint to
         * MapLauncher.openGeo.
         */
        private fun shareSelected() {
            val listViewModel = getListViewModel()
            val wp = listViewModel.findItemById(listViewModel.checkedChildIds.first()) as Waypoint? ?: return
            MapLauncher.openGeo(obj = wp, ctx = this@WaypointListActivity)
        }

        /**
         * Every id handled here returns true. Any other id goes to the base callback.
         */
        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                MAIN_MENU_ID_NAVIGATE -> {
                    openOnMap()
                    return true
                }

                MAIN_MENU_ID_TRACK_TO -> {
                    startTracking()
                    return true
                }

                MAIN_MENU_ID_SHARE -> {
                    shareSelected()
                    return true
                }

                MAIN_MENU_ID_MEASURE -> {
                    openMeasureActivity()
                    return true
                }

                MAIN_MENU_ID_EXPORT -> {
                    // The checked waypoints go to the export dialog of stored items (type 0).
                    FragmentLauncher.launch(this@WaypointListActivity, DbItemFragment().apply {
                        arguments = Bundle().apply {
                            putBoolean("export_only", true)
                            putInt("dbItemType", 0)
                            // The ids go in the checked set's order, not list order.
                            putLongArray("dbItemIDs", viewModel.checkedChildIds.toLongArray())
                        }
                    })
                    return true
                }

                // Sends the first checked id as "wp.id" to the activity that the add entry also
                // opens. With nothing checked, no activity starts, but the click is still
                // consumed.
                MAIN_MENU_ID_TO_COORDS -> {
                    val selectedWpIds = viewModel.checkedChildIds.firstOrNull()
                    if (selectedWpIds != null) {
                        val intent =
                            Intent(this@WaypointListActivity, AddWaypointFromCoordinatesActivity::class.java).apply {
                                putExtra("wp.id", selectedWpIds)
                            }
                        startActivity(intent)
                    }
                    return true
                }
            }
            return super.onActionItemClicked(actionMode, item)
        }

        /**
         * super runs first so the base entries are in the menu before these. All of these share
         * group 0 and order 0.
         */
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(actionMode, menu)

            menu.add(0, MAIN_MENU_ID_TRACK_TO, 0, ResString.track_to_wp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, MAIN_MENU_ID_SHARE, 0, ResString.share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, MAIN_MENU_ID_NAVIGATE, 0, ResString.navigate_to_wp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, MAIN_MENU_ID_MEASURE, 0, ResString.measure)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, MAIN_MENU_ID_EXPORT, 0, R.string.export)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        /**
         * Runs each time the action mode is invalidated, as after onSelectionChanged or a new
         * selection title, so entries follow the count. Example: one checked enables the
         * single-item entries and hides measure; three checked disables them and shows measure.
         */
        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            val enableSingleSelectMenuEntry = getListViewModel().checkedChildIds.size == 1
            menu.findItem(MAIN_MENU_ID_TRACK_TO)?.isEnabled = enableSingleSelectMenuEntry
            menu.findItem(MAIN_MENU_ID_SHARE).isEnabled = enableSingleSelectMenuEntry
            menu.findItem(MAIN_MENU_ID_NAVIGATE).isEnabled = enableSingleSelectMenuEntry
            menu.findItem(MAIN_MENU_ID_TO_COORDS).isEnabled = enableSingleSelectMenuEntry
            // Measuring joins two or more waypoints, so this entry is visible only then.
            menu.findItem(MAIN_MENU_ID_MEASURE)?.isVisible = (viewModel.checkedChildIds.size >= 2)
            return super.onPrepareActionMode(actionMode, menu)
        }
    }

    /**
     * Orders 1, 6 and 7 put add first and keep toggle and import in the overflow. super then adds
     * the base entries.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MAIN_MENU_ID_ADD_WP, 1, ResString.add_wp)
                .setIcon(ResDrawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(0, MAIN_MENU_ID_TOGGLE_VIEW, 6, ResString.toggle_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MAIN_MENU_ID_IMPORT, 7, R.string.import_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Stores the sort order as its enum ordinal in this activity's private preferences. Reordering
     * the enum would change what stored values mean.
     */
    override fun onPause() {
        super.onPause()

        val editor = getPreferences(MODE_PRIVATE).edit()
        if (editor != null) {
            editor.putInt(PREFS_KEY_WP_LIST_SORT_ORDER, viewModel.sortOrder.ordinal)
            editor.apply()
        }
    }

    /**
     * Reloads on every resume, so changes made in the editor or details screen show up on return.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refreshList()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(MAIN_MENU_ID_FROM_COORDS).isVisible = viewModel.hasLocation
        // Toggle view shows only when items are loaded and non-empty; a null value, before the
        // first load, hides it.
        menu.findItem(MAIN_MENU_ID_TOGGLE_VIEW).isVisible = viewModel.itemsLiveData.value?.isNotEmpty() ?: false
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Add passes the current folder's id, when there is one, so the new waypoint can be placed in
     * that folder. It opens with a scene transition.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MAIN_MENU_ID_ADD_WP -> {
                val addWpCoordsIntent = Intent(this, AddWaypointFromCoordinatesActivity::class.java)
                val currentFolder = viewModel.currentItemValue
                if (currentFolder != null) {
                    addWpCoordsIntent.putExtra("folderId", currentFolder.id)
                }
                startActivity(addWpCoordsIntent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
                return true
            }

            MAIN_MENU_ID_TOGGLE_VIEW -> {
                viewModel.toggleView()
                return true
            }

            MAIN_MENU_ID_IMPORT -> {
                ImportLauncher.pickGeoItems(this)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /** The picked file goes to the import. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // ImportLauncher returns true when it consumed the result; otherwise the base class gets
        // it.
        if (!ImportLauncher.handleActivityResult(this, requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null stored order leaves the view model's default sort in place.
        val sort = getStoredSortOrder(PREFS_KEY_WP_LIST_SORT_ORDER)
        if (sort != null) {
            viewModel.sortOrder = sort
        }

        // Each emission invalidates the menu, since toggle view depends on the items, and rebuilds
        // the adapter; filterIsInstance drops any item that is not a Waypoint.
        viewModel.itemsLiveData.observe(this) {
            invalidateOptionsMenu()
            setupAdapter(it.filterIsInstance<Waypoint>())
        }

        // A non-null title starts the action mode once, then reuses it and reruns
        // onPrepareActionMode; a null title finishes it and clears the field so the next title
        // starts a fresh one.
        viewModel.selectionTitle.observe(this) { title ->
            if (title != null) {
                actionMode = actionMode ?: startSupportActionMode(SelectionActionModeCallback())
                actionMode?.title = title
                actionMode?.invalidate()
            } else {
                actionMode?.finish()
                actionMode = null
            }
        }
    }

    /**
     * Builds a new adapter on every call. It is seeded from the view model's checked ids, or none
     * when those are null, so the checks can be carried over when the list reloads.
     */
    private fun setupAdapter(listMatchingWaypoints: List<Waypoint>) {
        val listener = object : SelectionAdapter.SelectionListener<Waypoint> {
            // No row is ever locked against selection.
            override fun isSelectionLocked(clickedItem: Waypoint): Boolean {
                return false
            }

            // Forwards the checks to the view model, which drives selectionTitle, then invalidates
            // the action mode so the enabled entries match the new count.
            override fun onSelectionChanged(checkedIDs: Set<Long>, item: Waypoint?) {
                viewModel.updateSelection(checkedIDs, item)
                actionMode?.invalidate()
            }

            // A folder click moves into that folder; a waypoint click opens its details. Ids that
            // no longer resolve are ignored.
            override fun onItemClicked(itemId: Long) {
                val item = viewModel.findItemById(itemId) ?: return

                if (item.isFolder) {
                    viewModel.setCurrentItem(item)
                } else {
                    val intent = Intent(this@WaypointListActivity, WaypointDetailsActivity::class.java)
                    intent.putExtra("wp.id", item.id)
                    startActivity(intent)
                }
            }
        }

        clearListSelection()
        val adapter = WaypointAdapter(this, viewModel, listMatchingWaypoints, listener, viewModel.checkedIdSet ?: emptySet())
        adapter.selectionMode = SelectionAdapter.SelectionMode.LongCLickToSwitchSelectionMode
        adapter.deselectPrevious = true
        this.recyclerView.adapter = adapter

        updateEmptyState()
    }

    /**
     * setupAdapter makes a new instance per list emission, so coordsCache and loadingIds start
     * empty each time, while bitmaps persist in the view model's cache.
     */
    private class WaypointAdapter(
        ctx: Context,
        private val viewModel: ItemListViewModel,
        listMatchingWaypoints: List<Waypoint>,
        selectionChangeListener: SelectionAdapter.SelectionListener<Waypoint>,
        checkedIds: Set<Long>
    ) : SelectionAdapter<Waypoint, WaypointViewHolder>(ctx, listMatchingWaypoints, selectionChangeListener, checkedIds) {

        private val wpIconProvider: WaypointIconProvider = WaypointIconProvider(ctx)
        /**
         * One MeasureValue is reused for every row's distance formatting.
         */
        private val mv = MeasureValue()
        /**
         * Formatted coordinates keyed by waypoint id, computed once per id for this adapter's
         * life.
         */
        private val coordsCache: LongSparseArray<String> = LongSparseArray()

        private val coordFormatter = CoordFormatFactory.fromDefaultPreferences(ctx)

        private val placeDatabase = PlaceDatabase.get(ctx)

        /**
         * The Main dispatcher means the cache put and notifyItemChanged after a decode run on the
         * main thread.
         */
        private val scope = CoroutineScope(Dispatchers.Main)

        // ids of waypoints whose thumbnail is currently being loaded
        private val loadingIds = HashSet<Long>()

        /**
         * Marks the id as loading, decodes on the IO dispatcher and stores the bitmap under the
         * id's string. notifyItemChanged then rebinds the row, which finds the bitmap. A null
         * decode caches nothing. The id leaves loadingIds either way, so a later bind can try
         * again. The position is the one captured when loading began.
         */
        private fun loadThumbnail(
            ctx: Context,
            id: Long,
            position: Int,
            file: File,
            cache: BitmapCache
        ) {
            synchronized(loadingIds) {
                loadingIds.add(id)
            }
            scope.launch {
                val thumbnail = withContext(Dispatchers.IO) {
                    ThumbnailDecoder.decode(ctx, file, "thumb_wp_", ThumbnailStorage.forContext(ctx))
                }
                if (thumbnail != null) {
                    cache.put(id.toString(), thumbnail)
                    notifyItemChanged(position)
                }
                synchronized(loadingIds) {
                    loadingIds.remove(id)
                }
            }
        }

        /**
         * Returns true only when a cached bitmap was set on the view. It returns false while a
         * load runs, with no photos, when the first photo's file is missing, or when it has just
         * started a load; the caller then shows the waypoint icon. Only the first photo is used.
         */
        private fun bindPhotoThumb(waypoint: Waypoint, holder: ImageView, position: Int): Boolean {
            if (loadingIds.contains(waypoint.id)) {
                return false
            }
            val photos = placeDatabase.getPhotos(waypoint.id)
            if (photos.isNotEmpty()) {
                val photo = photos.first()
                val file = File(photo.path)
                AppLog.log("${waypoint.name} : containsPhoto $file")
                if (file.exists()) {
                    val cache = viewModel.database
                    val bitmap = cache.get(waypoint.id.toString())
                    if (bitmap == null) {
                        holder.tag = waypoint.id
                        loadThumbnail(context, waypoint.id, position, file, cache)
                    } else {
                        holder.setImageBitmap(bitmap)
                        return true
                    }
                }
            }
            return false
        }

        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            val wp = items[position]

            val isFolder = wp.isFolder

            // Folders get the folder image and hide the waypoint-only fields. Flag and mark
            // visibility are set again below from the item's own flags, for folders too.
            if (isFolder) {
                holder.photoView.setImageResource(ResDrawable.folder)
                holder.dateView.visibility = View.GONE
                holder.coordsView.visibility = View.GONE
                holder.distanceView.visibility = View.GONE
                holder.flagIcon.visibility = View.GONE
                holder.markIcon.visibility = View.GONE
            } else {
                val img = holder.photoView.imageView
                val successfulLoaded = bindPhotoThumb(wp, img, position)
                // The icon is set only when the provider returns one with a drawable; otherwise
                // the view keeps its current image.
                if (!successfulLoaded) {
                    val wpIcon = wpIconProvider.getIcon(wp.iconId)
                    wpIcon?.drawableRes?.let {
                        holder.photoView.setImageResource(it)
                    }
                }
            }

            // The title shows the formatted time and the subtitle the name; dateView is only
            // hidden, never filled, in this method.
            holder.titleView.text = DateUtils.formatDateTime(wp.time)
            holder.subtitleView.text = wp.name
            holder.descriptionView.setStringOrHide(wp.description)
            holder.flagIcon.visibility = if (wp.isFlagged) View.VISIBLE else View.GONE
            holder.markIcon.visibility = if (wp.isMarked) View.VISIBLE else View.GONE

            if (!isFolder) {
                // The first bind of an id formats and stores the text; later binds reuse it.
                var coords = coordsCache.get(wp.id)
                if (coords == null) {
                    coords = coordFormatter.format(wp)
                    coordsCache.put(wp.id, coords)
                }
                holder.coordsView.text = coords
                holder.coordsView.visibility = View.VISIBLE
            } else {
                holder.coordsView.visibility = View.GONE
            }

            // Distance shows only for items carrying a "dist" extra; others hide the field.
            if (wp.hasExtra("dist")) {
                val dist = wp.getExtra("dist") as Double
                holder.distanceView.text = UnitFormatter.formatDistance(dist, mv).format(context)
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }

            // Applied last, after all content is bound, so the row reflects its checked state.
            bindSelectable(holder, wp.id, position, holder.photoView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            val rowView = inflater.inflate(ResLayout.li_2l, parent, false)
            return WaypointViewHolder(rowView)
        }
    }

    /**
     * View holder used by [WaypointAdapter]
     */
    private class WaypointViewHolder(v: View) :
        SelectableViewHolder(v) {

        /**
         * photoView wraps the ImageView that bindPhotoThumb fills with thumbnails.
         */
        val photoView: SelectableImageView = v.findViewById(ViewIds.photo)

        val titleView: TextView = v.findViewById(ViewIds.title)
        val subtitleView: TextView = v.findViewById(ViewIds.subtitle)
        val descriptionView: TextView = v.findViewById(ViewIds.note)
        val dateView: TextView = v.findViewById(ViewIds.date)
        val coordsView: TextView = v.findViewById(ViewIds.coords)
        val distanceView: TextView = v.findViewById(ViewIds.distance)
        val flagIcon: ImageView = v.findViewById(ViewIds.flag)
        val markIcon: ImageView = v.findViewById(ViewIds.mark)

        /**
         * Marks every text view selected or not; the photo and the flag and mark icons are left
         * unchanged here.
         */
        override fun setSelected(selected: Boolean) {
            titleView.isSelected = selected
            subtitleView.isSelected = selected
            descriptionView.isSelected = selected
            dateView.isSelected = selected
            coordsView.isSelected = selected
            distanceView.isSelected = selected
        }
    }

    companion object {
        private const val PREFS_KEY_WP_LIST_SORT_ORDER = "wpListSortOrder"
        /**
         * Options menu ids are in the 100s and action mode ids in the 200s; ids must stay distinct
         * within each menu for the when branches to tell entries apart.
         */
        private const val MAIN_MENU_ID_ADD_WP = 100
        private const val MAIN_MENU_ID_TOGGLE_VIEW = 101
        private const val MAIN_MENU_ID_IMPORT = 104
        private const val MAIN_MENU_ID_FROM_COORDS = 133
        private const val MAIN_MENU_ID_TRACK_TO = 200
        private const val MAIN_MENU_ID_SHARE = 201
        private const val MAIN_MENU_ID_NAVIGATE = 202
        private const val MAIN_MENU_ID_TO_COORDS = 210
        private const val MAIN_MENU_ID_MEASURE = 211
        private const val MAIN_MENU_ID_EXPORT = 212
    }
}
