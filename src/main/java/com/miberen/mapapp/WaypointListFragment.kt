/*
 * Shows the waypoints and folders stored in PlaceDatabase as a selectable list, and acts on the
 * selection: opening, tracking, navigating, exporting, moving to folders and building routes.
 * onCreate reads the host intent's "req_code" and opens the database, and onCreateView keeps the
 * inflater and sets the list's choice mode; both must run before loadFilteredItems builds an
 * adapter. loadFilteredItems queries on the IO dispatcher, adds distance extras, and installs a
 * new adapter on the main thread only if no newer load has started. The action mode callback is
 * chosen by reqCode: 0 gives the full multi-select menu, and any other value gives a single action
 * that hands the selected waypoints back to the host activity. The tracking connection lives from
 * onResume to onPause, and a companion flag set from outside closes the action mode on the next
 * resume.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Filter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.ui.WaypointListAdapter
import com.miberen.mapapp.wizard.ImportLauncher as WizardImportLauncher
import res.Strings
import app.routedb.PlaceDatabase
import app.routedb.RouteDatabase
import dialogs.DbItemFragment
import dialog.FolderChooserFragment
import dialog.NameDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geo.BoundingBox as BBox
import model.ListItem
import model.RouteBundle as Route
import model.RouteInfo
import model.Waypoint as WayPoint
import task.WaypointTask
import R.ActivityChecks
import R.AppLog
import R.FragmentLauncher
import R.LocationHelper
import R.MapLauncher

/**
 * Waypoints list.
 *
 */
open class WaypointListFragment : WaypointBaseFragment(StringResIds.x3),
    NameDialogFragment.Listener,
    FolderChooserFragment.ItemProvider,
    Filter.FilterListener {

    /**
     * Null until the first load completes, then replaced by a new adapter on each applied load;
     * getItemAt returns null and findWaypointPosition returns -1 while it is null.
     */
    private var adapter: WaypointListAdapter? = null

    /**
     * Assigned in onCreateView and used when loadFilteredItems builds an adapter, so a load that
     * finishes before onCreateView has run would fail on this lateinit field.
     */
    private lateinit var inflater: LayoutInflater

    /**
     * A new connection is made in each onResume and unbound in onPause; before the first resume it
     * is null, so trackWaypointAndClose returns without doing anything.
     */
    private var tracker: TrackingServiceConnection? = null

    /**
     * Opens the export dialog for the selected waypoints.
     */
    private fun runExportOnly() {
        // With nothing selected no dialog opens; otherwise this matches action 24 and differs from
        // runExport only by the "export_only" flag.
        val ids = selectedIds()
        if (ids.isEmpty()) return

        val fragment = DbItemFragment()
        val args = Bundle()
        args.putBoolean("export_only", true)
        // dbItemType 0 is the value every waypoint dialog opened from this class passes.
        args.putInt("dbItemType", 0)
        args.putLongArray("dbItemIDs", ids.toLongArray())
        fragment.arguments = args

        FragmentLauncher.launch(activity, fragment)
    }

    /**
     * Opens the db item dialog for the selected waypoints.
     */
    private fun runExport() {
        val ids = selectedIds()
        if (ids.isEmpty()) return

        val fragment = DbItemFragment()
        val args = Bundle()
        args.putInt("dbItemType", 0)
        args.putLongArray("dbItemIDs", ids.toLongArray())
        fragment.arguments = args

        FragmentLauncher.launch(activity, fragment)
    }

    /**
     * In two-pane mode the list goes to the host activity, null or empty included, but only if the
     * host implements WaypointSelectionListener; in single-pane mode an activity starts only when
     * there is at least one waypoint, and it receives the ids rather than the objects.
     */
    private fun runOpenWaypoints(wps: ArrayList<WayPoint>?) {
        val a = activity
        if (isTwoPane) {
            if (a is WaypointSelectionListener) {
                a.onWaypointsSelected(wps)
            }
        } else {
            if (wps != null && wps.size > 0) {
                val fm = FeatureManagerProvider.get(requireContext())
                val i = Intent(a, fm.waypointsActivity())
                i.action = Intent.ACTION_VIEW
                i.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                i.putExtra("wps_ids", ListItem.toIdArray(wps))
                startActivity(i)
            }
        }
    }

    private fun showWaypointOnMap(wp: WayPoint) {
        MapLauncher.openGeo(wp, requireActivity())
    }

    private fun trackWaypointAndClose(wp: WayPoint) {
        // Returns quietly when there is no connection yet or it has no service.
        val svc = tracker?.getTrackingService() ?: return
        // On success this fragment closes: in two-pane mode it is removed from the activity,
        // otherwise the whole activity finishes.
        if (RouteSaver.trackWaypoint(activity, svc, wp)) {
            if (isTwoPane) {
                activity?.supportFragmentManager
                    ?.beginTransaction()
                        ?.remove(this)
                        ?.commit()
            } else {
                activity?.finish()
            }
        }
    }

    private fun openWaypointNavigation(wp: WayPoint) {
        MapLauncher.navigateTo(wp, requireActivity())
    }

    /**
     * Set in onCreate from the application context, so every query method here must be called
     * after onCreate.
     */
    private lateinit var wpMan: PlaceDatabase

    /**
     * Serves the folder chooser. It returns the direct children of one folder, ordered by itemType
     * descending and then by name.
     */
    override fun getItemsById(folderId: Long): ArrayList<WayPoint> =
        wpMan.query("parentId =?", arrayOf(folderId.toString()), "itemType DESC, name")

    /**
     * Expects a WayPoint; the position comes from the current adapter through
     * findWaypointPosition.
     */
    override fun getItemPosition(item: ListItem): Int = findWaypointPosition(item as WayPoint)

    fun childrenOf(folderId: Long): List<WayPoint> = getItemsById(folderId)

    override fun getItemAt(position: Int): WayPoint? {
        val a = adapter ?: return null
        return a.getItem(position) as WayPoint?
    }

    override fun onItemClicked(item: ListItem) {
        openWaypointEditor(item as WayPoint)
    }

    /**
     * The count is passed twice: once to pick the plural form and once as the format argument, so
     * 3 selects the form for 3 and shows "3".
     */
    override fun getSelectedCountText(quantity: Int): String = resources.getQuantityString(
        ResPlurals.j,
        quantity, quantity
    )

    /**
     * reqCode is read in onCreate, so its value is fixed by the time the action mode starts; 0
     * gives the full menu, and any other value gives the single return action.
     */
    override fun createActionModeCallback(): ActionModeCallback = if (reqCode == 0) {
        MultiSelectActionModeCallback()
    } else {
        SimpleActionModeCallback()
    }

    private var reqCode = 0

    /**
     * Each load increments this, and a result is applied only if its generation is still the
     * latest. Example: load 1 starts, load 2 starts, and load 1 finishes last; 1 differs from 2,
     * so its list is dropped.
     */
    private var loadGeneration = 0

    override fun loadFilteredItems(selection: String, selectionArgs: Array<out String?>, callback: LoadCallback?) {
        CoroutineScope(Dispatchers.Main).launch {
            val generation = ++loadGeneration
            // Shows the loading text until the query result is applied.
            emptyView().setText(Strings.J)

            val list = withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher so the query and the distance loop stay off the main
                // thread.
                val items = wpMan.query(selection, selectionArgs)
                // distance from the current location for every waypoint that is not a folder
                val location = currentLocation()
                if (location != null && items.isNotEmpty()) {
                    for (wp in items) {
                        if (!wp.isFolder) {
                            // Folders get no distance, and when no location is known no item gets
                            // one.
                            wp.putExtra("length", location.distanceTo(wp.toLocation()))
                        }
                    }
                }
                items
            }

            activity?.let { a ->
                if (ActivityChecks.isUsable(a) && generation == loadGeneration) {
                    // The old selection refers to items of the adapter being replaced.
                    clearSelection()

                    adapter = WaypointListAdapter(
                        a,
                        inflater,
                        list
                    )

                    // The location is read again here, so it can differ from the one used for the
                    // distances.
                    adapter?.setCurrentLocation(currentLocation())
                    adapter?.setContext(this@WaypointListFragment)

                    listView().adapter = adapter
                    // Reapplies the stored sort mode so a reload keeps the order the user chose.
                    applySort(adapter, sortMode())
                    callback?.onLoaded()

                    emptyView().setText(emptyString())
                }
            }
        }
    }

    /**
     * Action 120 creates a folder with the entered name and shows the name in a toast; action 201
     * renames the one waypoint whose id is given. Any other code, or 201 without exactly one id,
     * changes nothing.
     */
    override fun onNameEntered(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        if (actionCode == 120) {
            Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
            val folder = PlaceDatabase.createFolder(requireActivity(), name)
            wpMan.addWaypoint(folder)
            refreshList()
        } else if (actionCode == 201 && itemIds != null && itemIds.size == 1) {
            val wp = wpMan.getWaypoint(itemIds[0])
            if (wp != null) {
                wp.name = name
                wpMan.updateWaypoint(wp)
            }
            // The list reloads even when the id no longer matches a waypoint.
            refreshList()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return

        // Only this request code carries the "sel.items" ids to remove; an exception while reading
        // them is logged, not thrown.
        if (requestCode == 16711715 && data != null) {
            try {
                val ids = data.getLongArrayExtra("sel.items")
                if (ids != null && ids.isNotEmpty()) {
                    removeWaypointsFromList(ids)
                }
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }
    }

    /**
     * Deletes the waypoints and appends their ids to SelectionStore on the IO dispatcher, then
     * removes the matching rows from the current adapter instead of reloading the whole list.
     */
    private fun removeWaypointsFromList(ids: LongArray) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                wpMan.deleteWaypoints(ids)

                // Creates the shared list when it is absent so the ids below have somewhere to go.
                if (SelectionStore.items() == null) SelectionStore.setItems(arrayListOf())
                ids.forEach { SelectionStore.items()?.add(it) }
            }

            activity?.let { a ->
                if (ActivityChecks.isUsable(a)) {
                    // Checked rows and both selection lists are cleared, because the removed items
                    // may have been among them.
                    listView().clearChoices()
                    selectedFolders().clear()
                    selectedWaypoints().clear()

                    ids.forEach { id ->
                        val wp = adapter?.getItemById(id)
                        adapter?.remove(wp)
                    }
                    adapter?.notifyDataSetChanged()
                    updateSelection()
                }
            }
        }
    }

    override fun refreshList() {
        super.refreshList()
        // Sorts the current adapter again with the stored sort mode after the base class
        // refreshes.
        applySort(adapter, sortMode())
    }

    override fun moveToFolder(folderId: Long) {
        // Only waypoints are moved; with none selected the method returns and the action mode
        // stays open.
        if (selectedWaypoints().isEmpty()) return

        selectedWaypoints().forEach { it.folderId = folderId }
        // Every selected waypoint is saved in one call after its folderId has changed in memory.
        wpMan.updateAll(selectedWaypoints())
        refreshList()
        finishActionMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Defaults to 0 when the host intent has no "req_code" or there is no activity.
        reqCode = activity?.intent?.getIntExtra("req_code", 0) ?: 0

        wpMan = PlaceDatabase.get(requireContext().applicationContext)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Every item is in group 100. In two-pane mode only the item with id 104 stays always
        // visible, and the others move to the overflow.
        menu.add(100, 104, 0, StringResIds.d)
            .setIcon(ResDrawable.U)
            .setShowAsAction(if (isTwoPane) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(100, 105, 0, StringResIds.s)
            .setIcon(ResDrawable.O)
            .setShowAsAction(if (isTwoPane) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(100, 120, 0, StringResIds.g3)
            .setIcon(ResDrawable.d0)
            .setShowAsAction(if (isTwoPane) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // Its three entries, 131 to 133, map to sort modes 0, 1 and 2 in onOptionsItemSelected.
        val sortSubMenu = menu.addSubMenu(100, 130, 0, StringResIds.L3) //sort menu
        sortSubMenu.add(Menu.NONE, 131, 0, StringResIds.A0)
        sortSubMenu.add(Menu.NONE, 132, 0, Strings.T)
        sortSubMenu.add(Menu.NONE, 133, 0, StringResIds.P0)

        sortSubMenu.item
            .setIcon(ResDrawable.n0)
            .setShowAsAction(if (isTwoPane) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // Item 108 selects every row in the list.
        menu.add(100, 108, 0, StringResIds.j5).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.onCreateView(inflater, container, savedInstanceState)
        setContentView(root)

        this.inflater = inflater

        // reqCode 1 allows one checked row; 0 and any other value allow many.
        listView().choiceMode = if (reqCode != 1) {
            ListView.CHOICE_MODE_MULTIPLE
        } else {
            ListView.CHOICE_MODE_SINGLE
        }

        return contentView()
    }

    override fun onFilterComplete(count: Int) {
        // With a non-zero count the empty text is left as it was.
        if (count == 0) emptyView().text = getString(StringResIds.q3)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = adapter?.getItem(position) as WayPoint?
        if (item?.isFolder == false && reqCode == 1) return

        super.onItemClick(parent, view, position, id)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        104 -> {
            WizardImportLauncher.pickGeoItems(requireActivity())
            true
        }

        105 -> {
            val intent = Intent(activity, AddWaypointFromCoordinatesActivity::class.java)
            // Starts the coordinate-entry screen with a scene transition animation.
            activity?.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
            true
        }

        108 -> {
            selectedFolders().clear()
            selectedWaypoints().clear()
            // Each row is cast to WayPoint and put into the folder or waypoint list by isFolder.
            // Each row is also checked, and the action mode is then updated from both lists.
            for (i in 0 until listView().count) {
                val wp = listView().getItemAtPosition(i) as WayPoint
                if (wp.isFolder) {
                    selectedFolders().add(wp)
                } else selectedWaypoints().add(wp)

                listView().setItemChecked(i, true)
            }
            updateSelection()
            true
        }

        131 -> {
            applySort(adapter, 0)
            true
        }

        132 -> {
            applySort(adapter, 1)
            true
        }

        133 -> {
            applySort(adapter, 2)
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the new connection made in onResume.
        tracker?.unbind()
    }

    override fun onResume() {
        super.onResume()

        tracker = TrackingServiceConnection(requireContext())

        // Set through setRefreshPending; it is consumed once here, closing any open action mode.
        if (refreshPending) {
            finishActionMode()
            refreshPending = false
        }
    }

    protected fun noteSelection(selected: ArrayList<WayPoint>?) {
        selected?.size
    }

    /**
     * Called for every tap that onItemClicked receives; the editor gets the id under "wpId".
     */
    open fun openWaypointEditor(item: WayPoint) {
        val intent = Intent(activity, EditWaypointActivity::class.java)
        intent.putExtra("wpId", item.id)
        startActivity(intent)
    }

    open fun findWaypointPosition(item: WayPoint): Int {
        return adapter?.getPositionOf(item.id) ?: -1
    }

    override fun getItemsByIds(itemIDs: LongArray?): ArrayList<WayPoint> {
        // A null id array is treated as empty.
        return wpMan.getWaypoints(itemIDs ?: LongArray(0))
    }

    /**
     * Action mode for the selected waypoints.
     */
    inner class MultiSelectActionModeCallback :
        BaseActionModeCallback(allowedActionIds, listOf(1, 6, 7, 10)) {

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // Action 0 opens the selected waypoints, or returns them to the host; its label
            // depends on reqCode.
            menu.add(
                0,
                0,
                0,
                if (reqCode == 0) StringResIds.x5 else Strings.q0
            )
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // The details action 10 exists only when this boolean resource is true.
            if (resources.getBoolean(ResBool.g)) {
                menu.add(0, 10, 0, Strings.t0)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            // Whether tracking can be offered is checked once, when the action mode is created.
            if (RouteSaver.canTrack(tracker?.getTrackingService())) {
                menu.add(0, 1, 0, StringResIds.b)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            menu.add(0, 202, 0, "${getString(StringResIds.b3)}…")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 200, 0, Strings.m)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // The edit submenu holds rename (201) and edit coordinates (9).
            val editSubMenu = menu.addSubMenu(0, 8, 0, "${getString(StringResIds.s1)}…")
            editSubMenu.add(0, 201, 0, StringResIds.s1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            editSubMenu.add(Menu.NONE, 9, Menu.NONE, StringResIds.t1)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 4, 0, StringResIds.G1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 5, 0, StringResIds.s5).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 6, 0, StringResIds.y6)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 7, 0, StringResIds.B5).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 12, 0, R.string.route_between).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 15, 0, R.string.route_from_selection).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 23, 0, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu.add(0, 24, 0, R.string.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

            return true
        }

        /**
         * Only selected waypoints count, so a selection made only of folders disables the actions
         * that need at least one.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)
            val amount = selectedWaypoints().size

            setItemEnabled(menu, 0, amount > 0)
            setItemEnabled(menu, 5, amount > 0)
            setItemEnabled(menu, 4, amount > 0)
            setItemEnabled(menu, 9, amount == 1)
            setItemEnabled(menu, 15, amount > 1)
            setItemEnabled(menu, 11, amount == 2)

            // With one waypoint selected, a route needs a current location. Example: one selected
            // and no fix leaves item 12 disabled; two selected enables it regardless.
            setItemEnabled(menu, 12, amount == 2 || amount == 1 && currentLocation() != null)

            setItemEnabled(menu, 10, amount == 1)

            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            // The base callback gets the first chance, and its handled actions never reach the
            // switch below.
            if (super.onActionItemClicked(actionMode, item)) return true

            // Any action left needs at least one selected waypoint, and the single-item actions
            // use the first one.
            if (selectedWaypoints().isEmpty()) return false

            when (item.itemId) {
                0 -> {
                    if (reqCode == 0) {
                        runOpenWaypoints(selectedWaypoints())
                    } else {
                        (activity as? WaypointListFragmentActivity)?.returnWaypointIds(selectedWaypoints())
                    }
                    return true
                }

                1 -> {
                    val wp = selectedWaypoints().first()
                    trackWaypointAndClose(wp)

                    return true
                }

                4 -> {
                    runExportOnly()
                    return true
                }

                5 -> {
                    runExport()
                    return true
                }

                6 -> {
                    openWaypointNavigation(selectedWaypoints().first())
                    return true
                }

                7 -> {
                    showWaypointOnMap(selectedWaypoints().first())
                    return true
                }

                14 -> {
                    val a = activity!!
                    WaypointTask(a).execute(selectedWaypoints().first().id)
                    return true
                }

                15 -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        // Copied before the thread switch so later changes to the selection don't
                        // affect the route being built.
                        val selected = ArrayList(selectedWaypoints())
                        val routeDb = RouteDatabase.get(requireContext())
                        val result = withContext(Dispatchers.IO) {
                            // The route is named after the first and the last selected waypoint,
                            // joined by " - ".
                            val routeInfo = RouteInfo(-1L, selected.first().name + " - " + selected.last().name)
                            val points = selected.mapTo(ArrayList()) { it.geoPoint }
                            val routePoints = RoutePointsBuilder().build(points)
                            // When the builder returns null nothing is saved and the route list is
                            // not opened.
                            if (routePoints != null) {
                                routeDb.saveRouteBundle(Route(routeInfo, BBox.fromPoints(routePoints), routePoints))
                                true
                            } else {
                                false
                            }
                        }

                        // The route list opens only after a save, and only if the fragment is
                        // still attached.
                        if (result && isAdded) {
                            startActivity(Intent(activity, RouteListActivity::class.java))
                        }
                    }

                    return true
                }

                23 -> {
                    val fragment = DbItemFragment()
                    val args = Bundle()
                    args.putInt("dbItemType", 0)
                    args.putLongArray("dbItemIDs", selectedIds().toLongArray())
                    fragment.arguments = args

                    FragmentLauncher.launch(activity, fragment)

                    return true
                }

                24 -> {
                    val fragment = DbItemFragment()
                    val args = Bundle()
                    // Same arguments as action 23 plus the "export_only" flag.
                    args.putBoolean("export_only", true)
                    args.putInt("dbItemType", 0)
                    args.putLongArray("dbItemIDs", selectedIds().toLongArray())
                    fragment.arguments = args

                    FragmentLauncher.launch(activity, fragment)

                    return true
                }

                202 -> {
                    val title = getString(StringResIds.L6)
                    // Opens the folder dialog for the selected waypoints with a title from
                    // resources.
                    showAddFolderDialog(selectedWaypoints(), title)

                    return true
                }

                9 -> {
                    val wp = selectedWaypoints().first()
                    val intent = Intent(activity, AddWaypointFromCoordinatesActivity::class.java)
                    // The coordinate screen gets the waypoint id, so it edits that waypoint
                    // instead of creating a new one.
                    intent.putExtra("wp.id", wp.id)
                    startActivity(intent)

                    return true
                }

                10 -> {
                    val intent = Intent(activity, WaypointDetailsActivity::class.java)
                    val wp = selectedWaypoints().first()
                    intent.putExtra("wp.id", wp.id)
                    startActivity(intent)

                    return true
                }

                11 -> {
                    noteSelection(selectedWaypoints())

                    return true
                }

                12 -> {
                    val l = activity ?: return true
                    // Two selected waypoints are routed in selection order. With one, the route
                    // starts at a point built from the current location; without a location
                    // nothing happens, but the action still counts as handled.
                    if (selectedWaypoints().size == 2) {
                        RouteLauncher.routeBetween(l, selectedWaypoints()[0], selectedWaypoints()[1])
                    } else if (selectedWaypoints().size == 1) {
                        currentLocation()?.let { actualLocation ->
                            val wp0 = LocationHelper.toGeoPoint(
                                actualLocation,
                                getString(Strings.K)
                            )
                            RouteLauncher.routeBetween(l, wp0, selectedWaypoints()[0])
                        }
                    }

                    return true
                }

                else -> {
                    return false
                }
            }
        }
    }

    /**
     * Used when reqCode is not 0. It has one action, 20, and no action ids are passed to the base.
     */
    inner class SimpleActionModeCallback : BaseActionModeCallback(emptyList(), emptyList()) {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

            menu.add(0, 20, 0, Strings.q0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedWaypoints().isEmpty()) return false

            return when (item.itemId) {
                20 -> {
                    (activity as? WaypointListFragmentActivity)?.returnWaypointIds(selectedWaypoints())
                    true
                }
                else -> false
            }
        }
    }

    companion object {
        /**
         * Shared by all instances because it lives in the companion object.
         */
        private var refreshPending = false

        fun setRefreshPending(pending: Boolean) {
            refreshPending = pending
        }

        /**
         * Passed to the base callback as the first list when the multi-select mode is created.
         */
        private val allowedActionIds = arrayListOf(1, 6, 7, 202)
    }

    /**
     * In two-pane mode the host activity implements this; onWaypointsSelected can receive a null
     * list from runOpenWaypoints.
     */
    interface WaypointSelectionListener {
        fun onWaypointsSelected(waypoints: List<WayPoint>?)
        fun onWaypointsChanged(waypoints: List<WayPoint>)
    }

}
