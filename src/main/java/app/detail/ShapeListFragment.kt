/*
 * Lists stored shapes from ShapeStore and acts on the user's selection. Each load runs the query
 * on the IO dispatcher, attaches a distance from the last known location, and then binds a new
 * ShapeListAdapter on the main thread, so the adapter is replaced on every load.
 * ShapeActionModeCallback turns the selection into actions: show on the map, open details, open
 * the share or export dialog, delete, and rename. shapesMan must be set in onCreate before any
 * load or action runs. A generation counter drops loads that a newer load has overtaken.
 */
package app.detail

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.FragmentManager
import app.routedb.ShapeStore
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.AppResourceIdsSecondary
import com.miberen.mapapp.ItemListFragment
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ShapeItem
import com.miberen.mapapp.shapes.ShapeDetailsActivity
import com.miberen.mapapp.ui.ShapeListAdapter
import dialogs.AppSettings
import dialogs.DbItemFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.ListItem
import res.StringRes
import R.ActivityChecks
import R.FragmentLauncher
import R.LocationUtils

/**
 * The base class gets StringRes.noEntries, and loadFilteredItems puts the same text back in the
 * status view after each finished load.
 */
class ShapeListFragment : ItemListFragment(StringRes.noEntries) {

    /**
     * This is assigned in onCreate; any query made before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var shapesMan: ShapeStore
    /**
     * This stays null until the first load binds an adapter, so getItemAt returns null and
     * findItemPosition returns -1 until then.
     */
    private var adapter: ShapeListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        shapesMan = ShapeStore.get(ctx)
        // The location is read once per fragment creation; when it is null, no distance extras are
        // added and the adapter gets no current location.
        lastLocation = LocationUtils.lastKnownLocation(ctx)
    }

    override fun getItemsByIds(itemIDs: LongArray?): List<ShapeItem>? {
        // A null id array yields null without touching the store.
        return itemIDs?.let { shapesMan.getItemsByIds(it) }
    }

    /**
     * This is read and written only on the main dispatcher. Example: load A takes generation 1,
     * then load B takes 2; when A's query returns, 1 != 2, so A's list is discarded.
     */
    private var loadGeneration = 0

    override fun loadFilteredItems(selection: String, selectionArgs: Array<out String?>, callback: LoadCallback?) {
        CoroutineScope(Dispatchers.Main).launch {
            // The increment happens before the IO switch, so a load started later always holds a
            // higher number.
            val generation = ++loadGeneration
            statusView.setText(StringRes.loading)
            // withContext suspends this main-thread coroutine while the query runs, leaving the UI
            // thread free.
            val list = withContext(Dispatchers.IO) {
                val result = shapesMan.queryItems(selection, selectionArgs)
                // attach the distance from the last known location to each non-empty shape
                lastLocation?.let { currentLocation ->
                    result.forEach { item ->
                        if (!item.isEmpty()) {
                            item.getLocation()?.also {
                                item.putExtra("length", currentLocation.distanceTo(it))
                            }
                        }
                    }
                }
                // The last expression of the block is the value that withContext returns as list.
                result
            }

            // The fragment may have been detached while the query ran on the IO thread, so the UI
            // is only touched if an activity is still attached and usable, and only by the latest load.
            val activity = activity
            if (activity == null || !ActivityChecks.isUsable(activity) || generation != loadGeneration)
                return@launch

            // The old list state is reset before the new adapter is attached.
            resetList()
            val a = ShapeListAdapter(activity, layoutInflater, AppResourceIds.shapeListItem, list)
            val ml = lastLocation
            if (ml != null)
                a.setCurrentLocation(ml)
            a.setItemClickListener(this@ShapeListFragment)
            adapter = a
            listView.adapter = a
            // Sorting runs after the adapter is set, so the fresh rows follow the sort that is
            // currently chosen.
            applySort(a, currentSort())
            callback?.onLoaded()
            statusView.setText(StringRes.noEntries)
        }
    }

    override fun getSelectedCountText(quantity: Int): String {
        // The quantity is passed twice, once to pick the plural form and once as the format
        // argument; for example, 3 picks the plural string and fills in "3".
        return resources.getQuantityString(AppResourceIdsSecondary.shapesCount, quantity, quantity)
    }

    override fun createActionModeCallback(): ShapeActionModeCallback {
        return ShapeActionModeCallback()
    }

    override fun getItemAt(position: Int): ShapeItem? {
        return adapter?.getItem(position) as ShapeItem?
    }

    override fun getItemPosition(item: ListItem): Int {
        return findItemPosition(item as ShapeItem)
    }

    fun showItemDetails(item: ShapeItem) {
        // The extra key "shapeId" matches the one that MENU_SHOW_DETAILS and the map intent use.
        startActivity(Intent(context, ShapeDetailsActivity::class.java).putExtra("shapeId", item.id))
    }

    override fun getItemsById(_id: Long): java.util.ArrayList<ShapeItem>? {
        return shapesMan.getChildItems(_id)
    }

    override fun onItemClicked(item: ListItem) {
        showItemDetails(item as ShapeItem)
    }

    fun findItemPosition(item: ShapeItem): Int {
        return adapter?.findPositionById(item.id) ?: -1
    }

    /**
     * The rows are deleted in the store first. If the activity is no longer usable, the UI update
     * is skipped, but the delete has already happened.
     */
    private fun deleteShapes(ids: List<Long>) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                shapesMan.deleteByIds(ids.toLongArray())
            }

            val activity = activity
            if (activity == null || !ActivityChecks.isUsable(activity))
                return@launch

            // The selection state is cleared before rows are removed, so no checked position
            // refers to a row that has shifted or disappeared.
            listView.clearChoices()
            checkedIds().clear()
            checkedPositions().clear()
            adapter?.also { a ->
                for (id in ids) {
                    a.remove(a.getItemById(id))
                }
                a.notifyDataSetChanged()
            }
            // After the rows are pruned locally, refresh runs.
            refresh()
        }
    }

    /**
     * With no selection this does nothing. Otherwise the selected ids go to DbItemFragment, and
     * "export_only" is only set when isExport is true.
     */
    private fun showShapeDialog(isExport: Boolean = false) {
        val list = selectedItemIds()

        if (list.isEmpty()) return

        val frag = DbItemFragment()
        val args = Bundle().apply {
            if (isExport) putBoolean("export_only", true)
            putInt("dbItemType", 10)
            putLongArray("dbItemIDs", list.toLongArray())
        }
        frag.arguments = args
        FragmentLauncher.launch(activity, frag)
    }

    /**
     * menuItemIds and the second list are handed to the base callback. MENU_EDIT_NAME is only in
     * the second list, and MENU_SHAPE_DELETE is in neither.
     */
    inner class ShapeActionModeCallback : ActionModeCallback(
        menuItemIds,
        listOf(MENU_SHOW_ON_MAP, MENU_SHOW_DETAILS, MENU_SHAPE_EXTERNAL, MENU_SHAPE_EXPORT, MENU_EDIT_NAME)
    ) {

        /**
         * The ids handled here fall through to return true; any other id is passed to the base
         * implementation and returns its result.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                MENU_SHOW_ON_MAP -> {
                    // Only the first selected id is used, however many rows are checked.
                    selectedItemIds().firstOrNull()?.let {
                        val viewIntent = Intent(activity, AppContext.from(requireContext()).getMainActivityClass()).apply {
                            action = Intent.ACTION_VIEW
                            putExtra("com.miberen.view.what", "com.miberen.view.vector_fts")
                            putExtra("shapeId", it)
                        }
                        startActivity(viewIntent)
                    }
                }

                // Unlike the other actions, delete uses every selected id.
                MENU_SHAPE_DELETE -> deleteShapes(selectedItemIds())

                MENU_SHOW_DETAILS -> selectedItemIds().firstOrNull()?.let {
                    val intent = Intent(context, ShapeDetailsActivity::class.java)
                    intent.putExtra("shapeId", it)
                    startActivity(intent)
                }

                MENU_SHAPE_EXTERNAL -> {
                    showShapeDialog()
                }

                MENU_SHAPE_EXPORT -> {
                    showShapeDialog(true)
                }

                // The shape is reloaded from the store. If it is gone, the block ends without a
                // dialog, but the click still reports true.
                MENU_EDIT_NAME -> selectedItemIds().firstOrNull()?.also { shapeId ->
                    val foundItems = shapesMan.getItemsByIds(longArrayOf(shapeId))
                    if (foundItems.isEmpty())
                        return@also

                    val item = foundItems.first()
                    val frag = AppSettings()
                    val args = Bundle().apply {
                        putString("reqKey", "editName")
                        putString("title", getString(ResourceIds.editNameTitle))
                        putStringArray(
                            "text.hints", arrayOf(
                                getString(StringRes.name),
                                getString(StringRes.description)
                            )
                        )
                        // The suggestions are in the same order as the hints above: name first,
                        // then description.
                        putStringArray(
                            "text.sugs", arrayOf(
                                item.name, item.description
                            )
                        )
                    }
                    frag.arguments = args
                    val fragmentManager: FragmentManager = childFragmentManager
                    // The listener is registered before the dialog is launched. Because this
                    // fragment is its lifecycle owner, results stop arriving once the fragment is
                    // destroyed.
                    fragmentManager.setFragmentResultListener("editName", this@ShapeListFragment) { key, bundle ->
                        when (key) {
                            "editName" -> {
                                val ncm: Array<String>? = bundle.getStringArray("names")
                                if (ncm != null) {
                                    // Index 0 is written as the name and index 1 as the
                                    // description, matching the order of the hints.
                                    shapesMan.updateItem(item.id, ncm[0], ncm[1])
                                    // The whole list is reloaded so the renamed row shows its new
                                    // text.
                                    reloadItems()
                                }
                            }
                        }
                    }
                    FragmentLauncher.launch(fragmentManager, frag)
                }

                else -> return super.onActionItemClicked(mode, item)
            }
            return true
        }

        /**
         * Six items are added, including delete and rename; returning true lets the action mode
         * start.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, MENU_SHOW_ON_MAP, Menu.NONE, ResourceIds.showOnMap)
            menu.add(Menu.NONE, MENU_SHOW_DETAILS, Menu.NONE, StringRes.details)
            menu.add(Menu.NONE, MENU_SHAPE_EXTERNAL, Menu.NONE, ResourceIds.share)
            menu.add(Menu.NONE, MENU_SHAPE_EXPORT, Menu.NONE, ResourceIds.export)
            menu.add(Menu.NONE, MENU_SHAPE_DELETE, Menu.NONE, StringRes.delete)
            menu.add(Menu.NONE, MENU_EDIT_NAME, Menu.NONE, ResourceIds.editName)

            return true
        }
    }

    companion object {
        private const val MENU_SHOW_ON_MAP = 1
        private const val MENU_SHAPE_DELETE = 2
        private const val MENU_SHOW_DETAILS = 3
        private const val MENU_SHAPE_EXTERNAL = 4
        private const val MENU_SHAPE_EXPORT = 5
        private const val MENU_EDIT_NAME = 201

        /**
         * Delete and rename are left out of this list, although both are still added in
         * onCreateActionMode.
         */
        private val menuItemIds = listOf(
            MENU_SHOW_ON_MAP,
            MENU_SHOW_DETAILS,
            MENU_SHAPE_EXTERNAL,
            MENU_SHAPE_EXPORT
        )
    }
}
