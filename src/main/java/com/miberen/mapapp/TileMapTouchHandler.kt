/*
 * Routes map input (single taps, long presses, raw touch events and the back key) to whichever
 * editing mode is running, and otherwise hit-tests the map overlays to open a matching info bottom
 * sheet. Precedence is fixed: the route edit controller first, then the waypoint edit controller,
 * then the trim box, and only then overlay hit tests or feature-info queries. The class keeps the
 * mode state: two controllers, three action modes, the waypoint being dragged, and timestamps of
 * the last long click. That state is read by handleBackKey, saveState and isMapEditModeActive.
 * Every info sheet goes through setupHFragment, which keeps at most one sheet under a single
 * fragment tag and reuses it when the class matches.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import app.featureinfo2.LongIdFragment as BottomSheetFragment
import app.featureinfo2.FeatureInfoFragment as FeatureInfoBottomSheet
import app.featureinfo2.FeatureInfoSheet as GeoPointBottomSheet
import app.featureinfo2.LocationPeekFragment as MyLocationBottomSheet
import navigation.NavigationTargetBottomSheet
import app.featureinfo2.SearchResultFragment as SearchResultBottomSheet
import app.featureinfo2.TrackInfoFragment as TrackBottomSheet
import app.featureinfo2.WaypointDetailFragment as WaypointBottomSheet
import app.featureinfo2.RouteDetailsFragment as RouteBottomSheet
import app.routedb.PlaceDatabase as WaypointManager
import dialogs.ListSelectionDialogFragment
import dialogs.SaveRouteDialogFragment
import app.featureinfo.FeatureInfoResult as FeatureInfo
import app.featureinfo.FeatureInfoRequest as FeatureInfoProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layers.MapLocationMarkerOverlay
import mapedit.AddWaypointActionModeCallback
import mapedit.RouteEditController
import app.measure.SearchActionMode as SearchActionModeCallback
import mapedit.TrimBoxActionModeCallback
import mapedit.WaypointEditController
import geo.GeoPoint
import model.RouteBundle as Route
import model.Waypoint
import navdata.NavigationTarget
import navdata.NavigationUpdateInfo
import navigation.NavigationInstructionsFragment
import navigation.NavigationTargetOverlay
import navigation.RoutingProviders
import routeplanner.CalcRouteOnMapFragment
import search.SearchResult
import R.AppLog
import R.Downloader
import R.FragmentLauncher as DialogHelper
import R.LocationHelper
import utils.MarkerStyle
import utils.MarkerSymbols
import utils.VibrateHelper
import com.miberen.mapapp.ElevationFetcher.DefaultOverlayManager as NetworkHelper
import util.BitFlags as StateFlags

/**
 * Handles the different kinds of touches/click/long-clicks on the map-view.
 */
class TileMapTouchHandler(tileMapActivity: BaseMapActivity) : ItemsSelectedListener {

    private val activity = tileMapActivity
    /**
     * Application context used for preferences, string resources, network checks and binding data
     * into bottom sheets.
     */
    private val appContext: Context = tileMapActivity.applicationContext
    private val mapView = tileMapActivity.getMapView()
    private val vibrator = VibrateHelper.getVibrator(appContext)

    /**
     * Set by handleLongClick to the marked point and cleared by hideBottomSheet.
     */
    private var lastTapPoint: GeoPoint? = null
    /**
     * Waypoint whose sheet was last opened by a tap. onTouchEvent compares against it so that
     * tapping the same waypoint again does not reopen its sheet. hideBottomSheet clears it, so the
     * next tap on that waypoint opens the sheet again.
     */
    private var selectedMarker: Waypoint? = null

    /**
     * Read once at construction, defaulting to false. onSharedPreferenceChanged keeps it current
     * afterwards, but only if the owner forwards preference changes.
     */
    private var longClickEnabled =
        PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("mrkr.lng_clck", false)

    /**
     * The active search action mode if active; <code>null</code> otherwise.
     */
    var searchActionMode: ActionMode? = null
    /**
     * Cached by showNavigationFragment. When it is null, onNavigationUpdate falls back to a tag
     * lookup.
     */
    private var navSupsFragment: NavigationInstructionsFragment? = null
    /**
     * Assigned by startRouteCreation and editRoute, and set back to null when the back key cancels
     * it. The property is read-only outside this class.
     */
    var routeController: RouteEditController? = null
        private set
    var waypointController: WaypointEditController? = null
        private set
    /**
     * Kept so the coordinate display of the add-waypoint mode can be refreshed when the coordinate
     * format preferences change.
     */
    private var addWaypointCallback: AddWaypointActionModeCallback? = null
    /**
     * A non-null value means add-waypoint mode is on. handleBackKey, saveState, showAddWpMarker
     * and isMapEditModeActive all test it.
     */
    var addWaypointActionMode: ActionMode? = null
    /**
     * A non-null value means trim-box mode is on. It can also be set from outside through
     * setTrimBoxMode.
     */
    private var trimBoxActionMode: ActionMode? = null

    /**
     * Time in milliseconds of the last long click. The initial -1 makes the 2000 ms window in
     * hideBottomSheetAfterLongClick count as already elapsed.
     */
    private var lastTapTime = -1L
    /**
     * Time of the last long click that placed a marker. Single-tap feature queries wait 3000 ms
     * after it; for example, a long click at 10000 followed by a tap at 12000 gives 2000, so no
     * query runs.
     */
    private var lastFetchTime = -1L

    /**
     * Waypoint grabbed on ACTION_DOWN while an edit controller is active. While it is set, further
     * gesture events are consumed here and not forwarded to the controller; ACTION_UP or
     * ACTION_CANCEL clears it.
     */
    private var dragTarget: Waypoint? = null

    /**
     * Returns the the route calculation fragment if found.
     */
    private val routeCalcOnMapFrag: CalcRouteOnMapFragment?
        get() {
            // The `as` cast throws if a fragment of another type is registered under this tag, so
            // the tag must be used only for CalcRouteOnMapFragment.
            val fm = activity.supportFragmentManager
            val f = fm.findFragmentByTag(FRAG_TAG_CALC_ROUTE_ON_MAP)
            if (f != null) return f as CalcRouteOnMapFragment
            return null
        }

    /**
     * Always 'false': moving route points on the map is not enabled.
     */
    private val movingPoints: Boolean
        get() = false

    /**
     * Returns 'true' if the route-controller is active.
     */
    private val isRouteControllerActive: Boolean
        get() = routeController?.isActive() ?: false

    /**
     * Returns 'true' if the waypoints-controller is active.
     */
    private val isWaypointControllerActive: Boolean
        get() = waypointController?.isActive() ?: false

    /**
     * Returns 'true' if the trim-box action mode is active.
     */
    private val isTrimBoxActive: Boolean
        get() = trimBoxActionMode != null

    /**
     * Returns 'true' if the add-waypoint action mode is active.
     */
    private val showAddWpMarker: Boolean
        get() = addWaypointActionMode != null

    /**
     * Returns 'true' if the tracking service is in a navigation state.
     */
    private fun isNavigationActive(): Boolean {
        // A missing tracking control counts as state 0. The same mask check appears again in
        // handleBackKey.
        val state = activity.getTrackingServiceControl()?.getState() ?: 0
        return StateFlags.hasFlags(state, 2112)
    }

    /**
     * Shows the given bottom sheet. Returns the already shown bottom sheet if it is of the same
     * class, <code>null</code> otherwise.
     */
    private fun setupHFragment(f: BottomSheetFragment<*>): BottomSheetFragment<*>? {
        // Four outcomes: the same class is already shown, so that existing sheet is returned and f
        // is dropped; a different class is shown, so it is replaced; nothing is shown, so f is
        // added; or an exception occurs, so it is logged. Only the first case returns non-null.
        // Callers therefore pass their data into f and also rebind it into a returned sheet.
        try {
            val fm = activity.supportFragmentManager
            val ft = fm.beginTransaction()
            val currentFragment = fm.findFragmentByTag(FRAG_TAG_BOTTOM_SHEET)
            if (currentFragment != null) {
                // Compares exact runtime classes, so a subclass instance counts as a different
                // sheet.
                if (currentFragment.javaClass != f.javaClass) {
                    activity.removePagerFragment()
                    if (currentFragment is BottomSheetFragment<*>) {
                        // onReplaced is called before the old sheet is removed, so it can react to
                        // being replaced by a sheet of another kind.
                        currentFragment.onReplaced()
                    }
                    ft.remove(currentFragment)
                    // The removal and the addition are committed in one transaction, so the
                    // container never holds both sheets.
                    ft.add(ViewIds.bottomSheetContainer, f, FRAG_TAG_BOTTOM_SHEET).commit()
                } else {
                    return currentFragment as BottomSheetFragment<*>
                }
            } else {
                activity.removePagerFragment()
                ft.add(ViewIds.bottomSheetContainer, f, FRAG_TAG_BOTTOM_SHEET).commit()
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return null
    }

    fun showMyLocationInfo(currentLocation: Location) {
        // setData covers the case where b is newly added; updateLocation covers an already shown
        // location sheet that is reused.
        val b = MyLocationBottomSheet()
        b.setData(currentLocation)

        val fragment = setupHFragment(b)
        if (fragment != null && fragment is MyLocationBottomSheet) {
            fragment.updateLocation(appContext, currentLocation)
        }
    }

    fun showSearchResult(searchResult: SearchResult) {
        // The map is centred on the result before the sheet opens, in both the new and the reused
        // case.
        mapView.centerOn(searchResult.latitude, searchResult.longitude)
        val b = SearchResultBottomSheet()
        val bundle = Bundle()
        bundle.putParcelable("searchResult", searchResult)
        b.arguments = bundle

        val fragment = setupHFragment(b)
        if (fragment != null && fragment is SearchResultBottomSheet) {
            fragment.bindSearchResult(appContext, searchResult)
        }
    }

    private fun showFeatureInfo(fi: FeatureInfo) {
        val b = FeatureInfoBottomSheet()
        b.setData(fi)

        val fragment = setupHFragment(b)
        if (fragment != null && fragment is FeatureInfoBottomSheet) {
            fragment.showResult(appContext, fi)
        }
    }

    private fun showNavigationTarget(target: NavigationTarget) {
        val b = NavigationTargetBottomSheet()
        // The target is passed through a setter on the sheet class rather than through the new
        // instance. A reused sheet's showTarget is called without arguments and is the path that
        // rebinds the shared target.
        NavigationTargetBottomSheet.setTarget(target)

        val fragment = setupHFragment(b)
        if (fragment != null && fragment is NavigationTargetBottomSheet) {
            fragment.showTarget(appContext)
        }
    }

    fun showRouteInfo(routeId: Long) {
        val routeFrag = RouteBottomSheet()
        val args = Bundle()
        args.putLong("routeId", routeId)
        routeFrag.arguments = args

        val fragment = setupHFragment(routeFrag)
        if (fragment != null && fragment is RouteBottomSheet) {
            fragment.loadRouteDetails(appContext, routeId)
        }
    }

    fun showTrackInfo(trackId: Long) {
        val trackFrag = TrackBottomSheet()
        val args = Bundle()
        args.putLong("trackId", trackId)
        trackFrag.arguments = args

        val fragment = setupHFragment(trackFrag)
        if (fragment != null && fragment is TrackBottomSheet) {
            fragment.loadTrackInfo(appContext, trackId)
        }
    }

    fun showGeoPointInfo(gp: GeoPoint) {
        val fp = GeoPointBottomSheet()
        val args = Bundle()
        args.putParcelable("gp", gp)
        fp.arguments = args

        val fragment = setupHFragment(fp)
        if (fragment != null && fragment is GeoPointBottomSheet) {
            fragment.showFeature(appContext, gp)
        }
    }

    fun showWaypointInfo(featureId: Long) {
        val fFragment = WaypointBottomSheet()
        val args = Bundle()
        args.putLong("featureId", featureId)
        fFragment.arguments = args

        val fragment = setupHFragment(fFragment)
        if (fragment != null && fragment is WaypointBottomSheet) {
            fragment.showWaypoint(appContext, featureId)
        }
    }

    /**
     * Marks the long-clicked position on the map and shows its info.
     */
    private fun handleLongClick(x: Float, y: Float) {
        // Recorded before the early return, so even a long click that places no marker suppresses
        // sheet hiding for the next 2000 ms.
        lastTapTime = System.currentTimeMillis()

        val tmc = activity.getOverlayManager() ?: return

        val now = GeoPoint()
        // screenToWorld fills `now` in place; normalize() is applied before the point is used for
        // the marker, the centring and the sheet.
        mapView.screenToWorld(x, y, now)
        now.normalize()

        // Reuses the marker overlay at this layer when one exists. If the layer is empty or holds
        // another type, the `as?` gives null and a new overlay is created and registered there.
        val markerOverlay = tmc.getOverlay(LAYER_LOCATION_MARKER) as? MapLocationMarkerOverlay
            ?: MapLocationMarkerOverlay(appContext).also { tmc.setOverlay(LAYER_LOCATION_MARKER, it) }
        markerOverlay.setMarker(now)

        mapView.centerOn(now.latitude, now.longitude)
        // Redraws the map so the new marker position shows after centring.
        mapView.invalidate()
        showGeoPointInfo(now)

        lastTapPoint = now
    }

    /**
     * Only the two appearance request codes are handled, and each needs a waypoint controller. A
     * CUSTOM symbol type becomes a null style; every other type is wrapped in MarkerStyle.Symbol.
     * refresh() redraws after the style is set.
     */
    fun onListItemSelected(requestCode: Int, selected: ListSelectionDialogFragment.Item, intent: Intent?) {
        when (requestCode) {
            RC_SET_DEF_APPEARANCE_FOR_NEXT_WPS -> {
                val wpCtrl = waypointController ?: return
                // Assumes that for these request codes the selected item is a StyleItem; the cast
                // throws otherwise.
                val symbolType = (selected as WaypointEditController.StyleItem).getSymbolType()
                wpCtrl.setStyleForNext(if (symbolType == MarkerSymbols.Type.CUSTOM) null else MarkerStyle.Symbol(symbolType))
                wpCtrl.refresh()
            }
            RC_SET_DEF_APPEARANCE_FOR_EXISTING_WPS -> {
                val wpCtrl = waypointController ?: return
                val symbolType = (selected as WaypointEditController.StyleItem).getSymbolType()
                wpCtrl.setStyleForExisting(if (symbolType == MarkerSymbols.Type.CUSTOM) null else MarkerStyle.Symbol(symbolType))
                wpCtrl.refresh()
            }
        }
    }

    fun onNavigationUpdate(ctx: Context, navigationUpdateInfo: NavigationUpdateInfo) {
        // The cached fragment wins. The tag lookup covers cases where showNavigationFragment has
        // not run on this instance.
        val fragment = if (navSupsFragment != null) navSupsFragment else activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as NavigationInstructionsFragment?
        fragment?.update(ctx, navigationUpdateInfo)
    }

    /**
     * Handles the back key.
     *
     * @return 'true' if the back-button was consumed by the touch handler.
     */
    fun handleBackKey(): Boolean {
        // check if the info-card is shown and need to be removed
        if (hideBottomSheet()) return true

        // Each back press closes only one thing, checked in this order: sheet, add-waypoint mode,
        // trim box, route controller, search mode, calc-route fragment, navigation, and finally
        // the waypoint controller.
        if (addWaypointActionMode != null) {
            addWaypointActionMode?.finish()
            // Cleared right after finish() so the other checks treat the mode as ended at once.
            addWaypointActionMode = null

            return true
        }

        if (trimBoxActionMode != null) {
            trimBoxActionMode?.finish()
            trimBoxActionMode = null

            return true
        }

        if (isRouteControllerActive) {
            // The reference is dropped after cancel() so isRouteControllerActive turns false.
            routeController?.cancel()
            routeController = null

            return true
        }

        if (searchActionMode != null) {
            searchActionMode?.finish()
            searchActionMode = null

            return true
        }

        // check if route-on-map fragment is the input handler
        if (closeCalcRouteFragment()) return true

        // While navigating, the back key removes the instructions fragment if present and stops
        // navigation. It consumes the key even when no fragment is found.
        if (StateFlags.hasFlags(activity.getTrackingServiceControl()?.getState() ?: 0, 2112)) {
            val fm = activity.supportFragmentManager
            val navFrag = fm.findFragmentByTag("frag_nav_sups_on_map")
            if (navFrag != null) {
                fm.beginTransaction().remove(navFrag).commit()
            }
            val mias = activity.getTrackingServiceControl()
            mias?.stopNavigation()
            return true
        }

        if (isWaypointControllerActive) {
            // The waypoint controller sees the back key, but the method still returns false so the
            // activity goes on with its own back handling.
            waypointController?.onBackKey()
        }

        return false
    }

    /**
     * A long press on the map at the given screen position.
     */
    fun onLongPress(x: Float, y: Float): Boolean {
        // A controller that accepts the long press ends handling here, with a vibration. A
        // controller that declines lets checking continue below.
        if (isRouteControllerActive) {
            if (routeController?.onLongPress(x, y) == true) {
                VibrateHelper.vibrate(vibrator)
                return true
            }
        }

        if (isWaypointControllerActive) {
            if (waypointController?.onLongPress(x, y) == true) {
                VibrateHelper.vibrate(vibrator)
                return true
            }
        }

        if (movingPoints) {
            val frag = routeCalcOnMapFrag
            if (frag != null && frag.onLongPress(x, y)) {
                VibrateHelper.vibrate(vibrator)
                return true
            }
            return false
        }

        if (longClickEnabled) {
            // The route controller test is repeated here because that controller may be active yet
            // have declined the long press; in that case, and in the add-waypoint and
            // waypoint-edit modes, no marker is placed.
            if (!isRouteControllerActive && !showAddWpMarker && !isWaypointControllerActive) {
                handleLongClick(x, y)
                // This starts the 3000 ms pause for feature-info queries on single tap.
                lastFetchTime = System.currentTimeMillis()
                return true
            }
        }

        return false
    }

    /**
     * Restores the action mode that was active when the state was saved.
     */
    fun restoreState(savedInstanceState: Bundle) {
        // A `when` starts at most one mode, preferring trim box, then add waypoint, then route
        // editing. The containsKey tests add nothing, because getBoolean already returns false for
        // a missing key.
        when {
            savedInstanceState.containsKey("am.trimbbox.active") && savedInstanceState.getBoolean("am.trimbbox.active") -> {
                startTrimBoxMode()
            }
            savedInstanceState.containsKey("am.addwp.active") && savedInstanceState.getBoolean("am.addwp.active") -> {
                startAddWaypointMode()
            }
            savedInstanceState.containsKey("am.route.active") && savedInstanceState.getBoolean("am.route.active") -> {
                editRoute(savedInstanceState.getLong("am.route.route_id"))
            }
        }
    }

    fun saveState(outState: Bundle) {
        // Only these three mode flags, plus the route id below, are written. restoreState reads
        // the same keys.
        outState.putBoolean("am.addwp.active", addWaypointActionMode != null)
        outState.putBoolean("am.trimbbox.active", trimBoxActionMode != null)
        val isRouteCtrlActive = isRouteControllerActive
        outState.putBoolean("am.route.active", isRouteCtrlActive)
        if (isRouteCtrlActive) {
            // The `!!` holds because isRouteControllerActive is true only for a non-null
            // controller.
            outState.putLong("am.route.route_id", routeController!!.getRouteId())
        }
    }

    fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "pref_def_coord_format", "pref_def_coord_ref" -> {
                // The coordinate display is refreshed only while the add-waypoint mode is showing
                // it.
                if (showAddWpMarker) {
                    addWaypointCallback?.updateCoordinateDisplay()
                }
            }

            "mrkr.lng_clck" -> {
                longClickEnabled = sharedPreferences.getBoolean(key, false)
            }

            "cb_nav_show_instructions" -> {
                // The default of true matches the one showNavigationFragment uses when it creates
                // the fragment.
                val fm = activity.supportFragmentManager
                val fragment = fm.findFragmentByTag("frag_nav_sups_on_map") as NavigationInstructionsFragment?
                fragment?.setShowInstructions(sharedPreferences.getBoolean(key, true))
            }
        }
    }

    fun onSingleTap(e: MotionEvent): Boolean {
        // check if the route controller is active
        if (isRouteControllerActive) {
            // Each controller may claim the tap. If it declines, the tap falls through to the next
            // check even while the controller stays active.
            if (routeController?.onSingleTap(e) == true) return true
        }

        // let the waypoint controller handle the tap
        if (isWaypointControllerActive) {
            if (waypointController?.onSingleTap(e) == true) return true
        }

        val tmc = activity.getOverlayManager()
        val locOverlay = tmc?.getMyLocationOverlay()
        // A hit on the visible location marker consumes the tap even when it has no location to
        // show.
        if (locOverlay != null && locOverlay.isVisible) {
            if (locOverlay.isHit(e)) {
                val loc = locOverlay.getLocation()
                if (loc != null) {
                    showMyLocationInfo(loc)
                }
                return true
            }
        }

        // If a shown sheet gets hidden, the tap ends here and starts no query. Within 2000 ms of a
        // long click the sheet stays, and with the 3000 ms fetch pause the tap returns false.
        if (hideBottomSheetAfterLongClick()) return true

        // A query needs 3000 ms since the last marker long click, network, and a feature-info
        // request from the tiled overlay; otherwise the map gets the tap.
        if (System.currentTimeMillis() - lastFetchTime > 3000L && NetworkHelper.isNetworkAvailable(appContext)) {
            val to = mapView.tiledOverlay
            val tl = to?.featureInfoRequest
            if (tl != null) {
                queryGF(tl, e)
                return true
            }
        }

        return false
    }

    /**
     * Queries the feature info for the tapped position in the background and shows it if found.
     */
    private fun queryGF(provider: FeatureInfoProvider, c: MotionEvent) {
        // The tapped point is read on the main thread, while the event is still valid; the query
        // and the HTTP fetch run on the IO dispatcher. The result is shown back on Main, because
        // showFeatureInfo runs fragment transactions.
        val pt = GeoPoint()
        // The tap is converted to world coordinates in place, so only the GeoPoint enters the
        // coroutine.
        mapView.screenToWorld(c.x, c.y, pt)
        CoroutineScope(Dispatchers.Main).launch {
            val fc = withContext(Dispatchers.IO) {
                // A null URL or a null response text yields null, and nothing is shown.
                val query = provider.getRequestUrl(pt)
                AppLog.debug("firQuery: $query")
                if (query != null) {
                    val json = Downloader().fetchText(query).text
                    if (json != null) {
                        return@withContext provider.parseResult(appContext, json)
                    }
                }
                null
            }
            // Null or invalid results are dropped without telling the user.
            if (fc != null && fc.isValid) {
                showFeatureInfo(fc)
            }
        }
    }

    /**
     * Hides the info card unless a long click happened within the last two seconds.
     */
    private fun hideBottomSheetAfterLongClick(): Boolean {
        // Because of short-circuiting, hideBottomSheet is not even called within 2000 ms of a long
        // click. With the initial lastTapTime of -1 the difference is large, so it is called.
        return System.currentTimeMillis() - lastTapTime > 2000L && hideBottomSheet()
    }

    /**
     * A touch-event on the map. The different use-cases are handled in the called controller which
     * is up and running.
     *
     * @return 'true' if the underlying map should not further handle the event, 'false' if the map should
     * handle the event.
     */
    fun onTouchEvent(e: MotionEvent): Boolean {
        // ACTION_MASK removes the pointer-index bits, so secondary-pointer actions compare as
        // their base action.
        val action = e.action and MotionEvent.ACTION_MASK

        // A DOWN on the location marker or on a waypoint snaps the controller's point there and is
        // consumed. A waypoint hit also becomes the drag target, so the rest of that gesture is
        // swallowed here.
        if (isRouteControllerActive) {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    val pointLoc = getMyLocationAt(e)
                    if (pointLoc != null) {
                        // The location marker is checked before waypoints, so it wins when both
                        // are under the finger.
                        routeController?.setPoint(LocationHelper.toGeoPoint(pointLoc), false)
                        return true
                    }
                    val markerLoc = getWaypointAt(e)
                    if (markerLoc != null) {
                        routeController?.setPoint(markerLoc.geoPoint, false)
                        dragTarget = markerLoc
                        return true
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    if (dragTarget != null) {
                        // reset dragging point
                        dragTarget = null
                        return true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (dragTarget != null) {
                        // reset dragging point
                        dragTarget = null
                        return true
                    }
                }
                else -> {
                    // While a drag target is set, MOVE and other actions are consumed and reach
                    // neither the controller nor the map.
                    if (dragTarget != null) return true
                }
            }
            // Everything else, including a DOWN on empty map, goes to the controller, and its
            // answer decides whether the map handles the event.
            return routeController?.onTouchEvent(e) ?: false
        }

        // This branch mirrors the route branch. It runs only when no route controller is active,
        // because that branch always returns.
        if (isWaypointControllerActive) {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    val pointLoc = getMyLocationAt(e)
                    if (pointLoc != null) {
                        waypointController?.setPoint(LocationHelper.toGeoPoint(pointLoc), false)
                        return true
                    }
                    val markerLoc = getWaypointAt(e)
                    if (markerLoc != null) {
                        waypointController?.setPoint(markerLoc.geoPoint, false)
                        dragTarget = markerLoc
                        return true
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    if (dragTarget != null) {
                        // reset dragging target
                        dragTarget = null
                        return true
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if (dragTarget != null) {
                        // reset dragging target
                        dragTarget = null
                        return true
                    }
                }
                else -> {
                    if (dragTarget != null) {
                        return true
                    }
                }
            }
            return waypointController?.onTouchEvent(e) ?: false
        }

        if (isTrimBoxActive) {
            val trimBoxOverlay = activity.getOverlayManager()?.getTrimBoxOverlay()
            // The trim box overlay takes the events it handles; anything else falls through to the
            // overlay hit tests.
            if (trimBoxOverlay != null && trimBoxOverlay.onTouchEvent(e, mapView)) return true
        }

        val tmc = activity.getOverlayManager()
        if (tmc != null) {
            // Hit tests run in this order: tracks, routes, navigation targets, search results,
            // waypoints. The first hit consumes the event, so the map does not pan while a feature
            // is being pressed.
            if (tmc.isLayerVisible(LAYER_TRACKS)) {
                // check if a track got tapped before the map sees this tap
                val tl = tmc.getTrackOverlay()
                if (tl != null && tl.isTrackTouched(e)) {
                    // A sheet opens only on DOWN, but every action on a touched track is consumed.
                    // An id of -1 means no track is identified, so no sheet opens.
                    if (action == MotionEvent.ACTION_DOWN) {
                        val trackId = tl.getTouchedTrackId()
                        if (trackId != -1L) showTrackInfo(trackId)
                    }
                    return true
                }
            }
            if (tmc.isLayerVisible(LAYER_ROUTES)) {
                // check if a route got tapped before the map sees this tap
                val rl = tmc.getRouteOverlay()
                if (rl != null && rl.isRouteTouched(e)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        val routeId = rl.getTouchedRouteId()
                        if (routeId != -1L) showRouteInfo(routeId)
                    }
                    return true
                }
            }
            if (tmc.isLayerVisible(LAYER_NAV_TARGETS)) {
                // check if a navigation target was touched before the map sees it
                val fl = tmc.getOverlay(LAYER_NAV_TARGETS) as NavigationTargetOverlay?
                if (fl != null && fl.isTargetTouched(e)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        val target = fl.getTouchedTarget()
                        if (target != null) showNavigationTarget(target)
                    }
                    return true
                }
            }
            // check if a search result was touched before the map sees it
            val srl = tmc.getSearchResultsOverlay()
            if (srl != null && srl.isVisible && srl.isResultTouched(e)) {
                val result = srl.getTouchedResult()
                // getTouchedResult runs for every action, but the sheet opens only on DOWN.
                if (result != null && action == MotionEvent.ACTION_DOWN) showSearchResult(result)
                return true
            }
            // check if a waypoint was touched before the map sees it
            val ml = activity.getWaypointOverlay()
            if (ml != null && ml.isVisible && ml.onTouchEvent(e)) {
                if (action == MotionEvent.ACTION_DOWN) {
                    // focusedWaypoint is read after the overlay has accepted the event.
                    val clicked = ml.focusedWaypoint
                    if (clicked != null) {
                        // The equals comparison skips reopening the sheet for the waypoint that is
                        // already selected.
                        if (clicked != selectedMarker) showWaypointInfo(clicked.id)

                        selectedMarker = clicked
                        mapView.invalidate()
                    }
                }
                return true
            }
        }

        // Returning false lets the map view handle the event as a pan or zoom.
        return false
    }

    /**
     * Check if the info-card is shown and if so, hide it.
     *
     * @return 'true' if the info-card was shown and got hidden, 'false' otherwise.
     */
    fun hideBottomSheet(): Boolean {
        val fm = activity.supportFragmentManager
        val f = fm.findFragmentByTag(FRAG_TAG_BOTTOM_SHEET)

        // The fragment is asked to hide itself and is not removed here, so a later setupHFragment
        // with the same class finds and reuses it.
        if (f != null && f is BottomSheetFragment<*>) {
            lastTapPoint = null
            selectedMarker = null

            f.hide()
            mapView.invalidate()
            return true
        }
        return false
    }

    fun setTrimBoxMode(trimBoxActionMode: ActionMode?) {
        // Outside code uses this to register or clear the trim-box mode. Null makes handleBackKey,
        // saveState and isMapEditModeActive treat trim box as off.
        this.trimBoxActionMode = trimBoxActionMode
    }

    /**
     * Shows the dialog to save the given route.
     */
    fun showSaveRouteDialog(deleteSubLegs: Boolean, route: Route) {
        // The route itself goes into RouteCache; the dialog arguments carry only its id, inside
        // the "xtra" bundle.
        RouteCache.put(route)
        val routeInfo = route.routeInfo
        val cb = SaveRouteDialogFragment()
        val args = Bundle()
        args.putBoolean("store_with_on_finish_listener", true)
        // An id of -1 selects the "save new route" title; any other id selects "save route".
        args.putString("title", appContext.getString(if (routeInfo.id == -1L) StringIds.saveNewRoute else StringIds.saveRoute))
        args.putString("name.sug", routeInfo.name)
        // When sub-legs are to be deleted, the negative button reads "discard" and the dialog is
        // flagged as not cancelable. The action code also differs between the two cases.
        if (deleteSubLegs) {
            args.putString("bt.neg.txt", appContext.getString(StringIds.discard))
            args.putBoolean("cnclbl", false)
        }
        args.putInt("action", if (deleteSubLegs) 2312 else 2311)
        val subBundle = Bundle()
        subBundle.putLong("routeInfoId", routeInfo.id)
        args.putBundle("xtra", subBundle)
        cb.arguments = args

        DialogHelper.launch(activity, cb)
    }

    /**
     * Shows the fragment to calculate a route from the given start point.
     */
    fun calcRouteFrom(startPoint: GeoPoint, fetchStartName: Boolean = false): Boolean {
        // Returns false with no side effects when routing is not possible. Otherwise it stops an
        // active goto (mask 4096), resets the route, hides the sheet and adds the fragment.
        if (!canRoute()) {
            return false
        }

        val miasMgr = activity.getTrackingServiceControl()

        if (StateFlags.hasFlags(miasMgr?.getState() ?: 0, 4096)) {
            miasMgr?.stopGoto()
        }

        miasMgr?.resetRoute()

        hideBottomSheet()

        val fm = activity.supportFragmentManager
        val routeCalcDlg = CalcRouteOnMapFragment()
        val args = Bundle()
        args.putParcelable("startPoint", startPoint)
        args.putBoolean("fetchStartName", fetchStartName)
        routeCalcDlg.arguments = args
        // The literal tag equals FRAG_TAG_CALC_ROUTE_ON_MAP, which is what lets
        // closeCalcRouteFragment and routeCalcOnMapFrag find this fragment.
        fm.beginTransaction().add(ViewIds.mapOverlayContainer, routeCalcDlg, "frag_calc_route_on_map").commit()
        return true
    }

    /**
     * Shows the fragment to calculate a route between the given points.
     */
    fun calcRouteBetween(startPoint: GeoPoint, endPoint: GeoPoint, fetchStartName: Boolean = true): Boolean {
        // Same steps as calcRouteFrom, adding an end point; fetchStartName defaults to true here.
        if (!canRoute()) {
            return false
        }

        val miasMgr = activity.getTrackingServiceControl()

        if (StateFlags.hasFlags(miasMgr?.getState() ?: 0, 4096)) {
            miasMgr?.stopGoto()
        }

        miasMgr?.resetRoute()

        hideBottomSheet()

        val fm = activity.supportFragmentManager
        val routeCalcDlg = CalcRouteOnMapFragment()
        val args = Bundle()
        args.putParcelable("startPoint", startPoint)
        args.putParcelable("endPoint", endPoint)
        args.putBoolean("fetchStartName", fetchStartName)
        routeCalcDlg.arguments = args
        fm.beginTransaction().add(ViewIds.mapOverlayContainer, routeCalcDlg, "frag_calc_route_on_map").commit()
        return true
    }

    /**
     * @return 'true' if a route can be calculated in the current state.
     */
    fun canRoute(): Boolean {
        // Routing needs a tracking control whose state does not match mask 1920, a selected
        // routing provider, and either offline capability or an available network.
        val miasMgr = activity.getTrackingServiceControl() ?: return false
        if (StateFlags.hasFlags(miasMgr.getState(), 1920)) return false

        val rp = RoutingProviders.getSelected(appContext) ?: return false

        return rp.isOfflineCapable() || NetworkHelper.isNetworkAvailable(appContext)
    }

    /**
     * Create a route.
     */
    fun startRouteCreation() {
        hideBottomSheet()
        // The new controller is started before it is stored, so isRouteControllerActive reflects
        // the controller's own state right away.
        val ctrl = RouteEditController(activity)
        ctrl.start()
        routeController = ctrl
    }

    /**
     * Removes the calculate-route-on-map fragment unless it handles the back key itself.
     *
     * @return 'true' if the fragment was shown.
     */
    fun closeCalcRouteFragment(): Boolean {
        val fm = activity.supportFragmentManager
        val f = fm.findFragmentByTag("frag_calc_route_on_map")
        if (f != null) {
            val frag = f as CalcRouteOnMapFragment
            // The fragment may consume the back key itself. Either way the method reports it as
            // shown and returns true.
            if (frag.handleBackPressed()) return true
            fm.beginTransaction().remove(frag).commit()
            return true
        }
        return false
    }

    /**
     * Start editing waypoints, beginning with the waypoint with the given ID.
     */
    fun editWaypoint(waypointId: Long = -1L) {
        hideBottomSheet()

        //hide remaining fragments before starting the controller
        activity.removePagerFragment()

        // Called with the default -1, no particular starting waypoint is passed to the controller.
        val ctrl = WaypointEditController(activity, waypointId)
        ctrl.start()
        waypointController = ctrl
    }

    /**
     * Start editing the waypoints with the given IDs.
     */
    fun editWaypoints(wpIds: LongArray) {
        hideBottomSheet()

        // Passes -1 as the single id together with the full id list.
        val ctrl = WaypointEditController(activity, -1L, wpIds)
        ctrl.start()
        waypointController = ctrl
    }

    /**
     * Start editing the segment-points of the route with the given ID.
     */
    fun editRoute(routeId: Long) {
        hideBottomSheet()

        // restoreState also uses this path to reopen route editing after recreation.
        val controller = RouteEditController(activity, routeId)
        controller.start()
        routeController = controller
    }

    /**
     * Hide the navigation-instructions.
     */
    fun removeNavigationFragment() {
        val fm = activity.supportFragmentManager
        val f = fm.findFragmentByTag(FRAG_TAG_NAV_INS_ON_MAP) as NavigationInstructionsFragment? ?: return
        // stop() runs before the removal so the fragment can end its own work while it is still
        // attached.
        f.stop()
        fm.beginTransaction().remove(f).commit()
    }

    /**
     * Start the search action mode.
     */
    fun startSearchMode() {
        hideBottomSheet()

        // startSupportActionMode may return null; the result is stored as is, and null means
        // search mode counts as off.
        searchActionMode = activity.startSupportActionMode(SearchActionModeCallback(activity))
    }

    /**
     * Shows the navigation-instructions on the map.
     */
    fun showNavigationFragment() {
        val fm = activity.supportFragmentManager
        val f = fm.findFragmentByTag(FRAG_TAG_NAV_INS_ON_MAP)
        // The method is idempotent: an existing fragment is only cached, never added a second
        // time.
        if (f == null) {
            val frag = NavigationInstructionsFragment()
            frag.setShowInstructions(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
                "cb_nav_show_instructions", true))
            navSupsFragment = frag
            fm.beginTransaction().add(ViewIds.mapOverlayContainer, frag, FRAG_TAG_NAV_INS_ON_MAP).commit()
        } else {
            navSupsFragment = f as NavigationInstructionsFragment
        }
    }

    /**
     * Start trimming a polyline via bounding box.
     */
    fun startTrimBoxMode(trimBBox: RectF? = null) {
        hideBottomSheet()

        trimBoxActionMode = activity.startSupportActionMode(TrimBoxActionModeCallback(activity, trimBBox))
        mapView.invalidate()
    }

    fun showPreviousInstruction(): Boolean {
        // Returns false when not navigating. When navigating it returns true even if the fragment
        // is missing, so the caller treats the input as handled.
        if (!isNavigationActive()) return false

        val fm = activity.supportFragmentManager
        val f = fm.findFragmentByTag(FRAG_TAG_NAV_INS_ON_MAP) as NavigationInstructionsFragment? ?: return true

        f.showPreviousInstruction()
        return true
    }

    /**
     * Start the action mode to add a waypoint.
     */
    fun startAddWaypointMode() {
        hideBottomSheet()

        addWaypointCallback = AddWaypointActionModeCallback(activity)
        // The callback is kept in a field for coordinate refreshes. The `!!` holds because the
        // field was just assigned.
        addWaypointActionMode = activity.startSupportActionMode(addWaypointCallback!!)
    }

    fun showNextInstruction(): Boolean {
        if (!isNavigationActive()) return false

        val fm = activity.supportFragmentManager
        val f = fm.findFragmentByTag(FRAG_TAG_NAV_INS_ON_MAP) as NavigationInstructionsFragment? ?: return true

        f.showNextInstruction()
        return true
    }

    /**
     * Finish the trim-box action mode.
     */
    fun finishTrimBoxMode() {
        if (trimBoxActionMode != null) {
            // finish() is called before the field is cleared, matching the trim-box step in
            // handleBackKey.
            trimBoxActionMode?.finish()
            trimBoxActionMode = null
        }
    }

    private fun getWaypointAt(c: MotionEvent): Waypoint? {
        val labels = activity.getWaypointOverlay()
        if (labels != null && labels.isVisible) {
            // Yields null whenever the waypoint overlay is absent or hidden, so hidden waypoints
            // cannot be grabbed.
            return labels.findWaypointAt(c.x, c.y)
        }
        return null
    }

    private fun getMyLocationAt(c: MotionEvent): Location? {
        val tmc = activity.getOverlayManager() ?: return null

        val locOverlay = tmc.getMyLocationOverlay()
        if (locOverlay != null && locOverlay.isVisible) {
            // A location marker that is hit but has no location gives null, so onTouchEvent then
            // tries waypoints.
            if (locOverlay.isHit(c)) return locOverlay.getLocation()
        }
        return null
    }

    /**
     * Callback if the given IDs were selected for waypoints.
     */
    override fun onItemsSelected(itemType: ItemSelection.ItemType, reqCode: Int, vararg selectedIDs: Long) {
        // For both request codes only the first waypoint in the returned list is used. Selections
        // are ignored when the matching controller is absent or inactive.
        when (reqCode) {
            RC_ADD_TO_WP_LIST -> {
                waypointController?.let { ctrl ->
                    if (!ctrl.isActive()) return@let

                    val mkrList = WaypointManager.get(appContext).getWaypoints(selectedIDs)
                    if (mkrList != null && !mkrList.isEmpty()) {
                        // The waypoint controller receives only the point's coordinates, while the
                        // route controller below receives the whole Waypoint.
                        ctrl.addPoint(mkrList[0].geoPoint)
                    }
                }
            }

            RC_ADD_AS_STEP -> {
                routeController?.let { ctrl ->
                    if (!ctrl.isActive()) return@let
                    val mrks = WaypointManager.get(appContext).getWaypoints(selectedIDs)
                    if (mrks != null && !mrks.isEmpty()) {
                        ctrl.addWaypoint(mrks[0])
                    }
                }
            }
        }
    }

    /**
     * @return 'true' if one of the action-modes that depend on the map-move-gestures is active. 'false' otherwise.
     */
    fun isMapEditModeActive(): Boolean {
        // Search mode is left out on purpose of this check, since it does not depend on map-move
        // gestures.
        return addWaypointActionMode != null ||
                isRouteControllerActive ||
                isWaypointControllerActive ||
                trimBoxActionMode != null
    }

    /**
     * @return 'true' if the search action-mode is active; 'false' otherwise.
     */
    fun isSearchModeActive(): Boolean {
        return searchActionMode != null
    }

    companion object {
        /**
         * Several methods use these same strings as literals, so the constants and the literals
         * must stay equal.
         */
        private const val FRAG_TAG_BOTTOM_SHEET = "bottom_sheet_frag"
        private const val FRAG_TAG_CALC_ROUTE_ON_MAP = "frag_calc_route_on_map"
        private const val FRAG_TAG_NAV_INS_ON_MAP = "frag_nav_sups_on_map"

        /**
         * These request codes must match the codes used when the selection dialogs were launched,
         * or the results fall through the `when` blocks unhandled.
         */
        private const val RC_SET_DEF_APPEARANCE_FOR_EXISTING_WPS = 4565
        private const val RC_SET_DEF_APPEARANCE_FOR_NEXT_WPS = 4566
        private const val RC_ADD_AS_STEP = 24
        private const val RC_ADD_TO_WP_LIST = 2318

        /**
         * Layer ids passed to the overlay manager for visibility checks and overlay lookups.
         */
        private const val LAYER_TRACKS = 3
        private const val LAYER_ROUTES = 10
        private const val LAYER_LOCATION_MARKER = 25
        private const val LAYER_NAV_TARGETS = 29
    }
}
