package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.map.layers.SearchResultsOverlay
import com.miberen.mapapp.ui.ProgressFragment
import data.AppContainer
import dialogs.GroupPickerDialog
import R.FragmentLauncher
import search.SearchResult
import app.map.layers.WaypointOverlay
import android.location.Location
import app.routedb.LayerManager
import app.routedb.PlaceDatabase
import app.routedb.TrackManager
import app.listeners.TargetLineOverlay
import util.BitFlags
import geo.GeoPoint
import geo.GeoPoint2
import model.TrackingSettings
import tracking.StatusInfo
import geo.BoundingBox
import model.Waypoint

/**
 * Base activity of the app's screens: the back key goes to [handleBack]. A screen that shows the
 * map ([TileMapActivity]) hands its map view in with [setMapView]; it is then the host of the
 * map's overlays ([MapOverlayHost]), and `mapView` is the map.
 */
abstract class BaseMapActivity : AppCompatActivity(), MapOverlayHost, MapLayerToggleDialogCallback, GroupPickerDialog.SelectionListener {

    /**
     * The map's touch handling and info panels; the map screen sets it.
     */
    var mapController: TileMapTouchHandler? = null

    private var screenMapView: ScreenTileMapView2? = null

    private var overlayManager: OverlayManager? = null

    private var tracking: TrackingServiceConnection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this) { handleBack() }
    }

    /**
     * Called on the back key; closes the screen unless a subclass handles it.
     */
    open fun handleBack() {
        finish()
    }

    protected fun setMapView(view: ScreenTileMapView2) {
        screenMapView = view
        overlayManager = OverlayManager(view)
        tracking = TrackingServiceConnection(this, object : TrackingServiceConnection.Listener {
            override fun onServiceReady(trackingService: TrackingService.TrackingBinder) {
                trackingService.registerCallback(trackingCallback)
                recordedTrackId = trackingService.trackId
                recordedPoints.clear()
                if (recordedTrackId != -1L) recordedPoints.addAll(TrackManager.get(this@BaseMapActivity).getTrackPoints(recordedTrackId))
                onTrackingReady.toList().also { onTrackingReady.clear() }.forEach { it() }
            }
        })
        PlaceDatabase.get(this).addChangeListener(waypointListener)
    }

    override fun onDestroy() {
        PlaceDatabase.get(this).removeChangeListener(waypointListener)
        trackingBinder()?.unregisterCallback(trackingCallback)
        tracking?.unbind()
        super.onDestroy()
    }

    /** The points of the track being recorded ([recordedTrackId]), drawn by the track overlay. */
    private val recordedPoints = ArrayList<GeoPoint2>()
    private var recordedTrackId = -1L

    /**
     * Hands the tracking service's news to the map: each fix to my location's marker, the recorded
     * points to the track overlay, and a finished track to the shown tracks.
     */
    private val trackingCallback = object : TrackingServiceCallback.Stub() {
        override fun onEventReceived(geoPoint: GeoPoint) {
            recordedPoints.add(geoPoint)
            overlayManager?.getTrackOverlay()?.setPoints(ArrayList(recordedPoints))
            screenMapView?.postInvalidate()
        }

        override fun onLocationUpdated(location: Location, trackingSettings: TrackingSettings, flag: Boolean) {
            overlayManager?.getMyLocationOverlay()?.onLocationChanged(location, trackingSettings, flag)
            screenMapView?.postInvalidate()
        }

        override fun onIdChanged(id: Long) {
            if (id == -1L && recordedTrackId != -1L) loadTracks(longArrayOf(recordedTrackId))
            recordedTrackId = id
            recordedPoints.clear()
            overlayManager?.getTrackOverlay()?.setPoints(null)
        }

        override fun onLocationChanged(location: Location) = showTargetLine(location)
        override fun onStatusChanged(statusInfo: StatusInfo) {}
        override fun onLocationWithInfo(location: Location, trackingSettings: TrackingSettings) {}
        override fun onProgressChanged(progress: Int, max: Int) {}
    }

    /** Hands the waypoint store's changes to the waypoint overlay: a changed waypoint is drawn as stored, a deleted one goes. */
    private val waypointListener = object : RouteChangeListener {
        override fun onItemsChanged(type: RouteChangeListener.ChangeKind, ids: LongArray) {
            (overlayManager?.getOverlay(2) as? WaypointOverlay)?.let { o -> PlaceDatabase.get(this@BaseMapActivity).getWaypoints(ids).forEach { o.updateWaypoint(it) } }
            screenMapView?.invalidate()
        }

        override fun onItemsRemoved(type: RouteChangeListener.ChangeKind, ids: LongArray) {
            (overlayManager?.getOverlay(2) as? WaypointOverlay)?.removeWaypointIds(ids.toList())
            screenMapView?.invalidate()
        }
    }

    /** Shows the line from [location] to the goto target (overlay 30) while one is set, else removes it. */
    private fun showTargetLine(location: Location) {
        val om = overlayManager ?: return
        val binder = trackingBinder()
        val target = binder?.targetPoint
        if (binder == null || target == null || !BitFlags.hasFlags(binder.stateValue, TrackingService.STATE_GOTO)) {
            om.removeOverlay(30)
            return
        }
        val line = om.getOverlay(30) as? TargetLineOverlay ?: TargetLineOverlay(this,
            WaypointIconProvider(this).getIcon(WaypointIconProvider.IconId.WAYPOINT_GREEN)!!,
            getColor(R.color.targetLine), resources.getDimension(R.dimen.map_text_size), true).also { om.setOverlay(30, it) }
        line.setTarget(Location("").apply { latitude = target.latitude; longitude = target.longitude }, binder.targetName ?: "")
        line.setLocation(location)
        screenMapView?.invalidate()
    }

    /**
     * Shows the stored routes [ids] on the map.
     */
    fun restoreRouteIds(ids: LongArray) {
        overlayManager?.getRouteOverlay()?.addRoutes(ids) { screenMapView?.invalidate() }
    }

    /**
     * Shows the stored tracks [ids] on the map.
     */
    fun loadTracks(ids: LongArray) {
        overlayManager?.getTrackOverlay()?.addTracks(ids) { screenMapView?.invalidate() }
    }

    /**
     * The tracking service a map screen binds; null before it is connected.
     */
    fun trackingBinder(): TrackingService.TrackingBinder? = tracking?.getTrackingService()

    fun getTrackingServiceControl(): TrackingServiceControl? = trackingBinder()

    /** What waits for the tracking service's connection ([whenTrackingReady]). */
    private val onTrackingReady = ArrayList<() -> Unit>()

    /** Runs [action] once the tracking service is connected, at once when it is. */
    fun whenTrackingReady(action: () -> Unit) {
        if (trackingBinder() != null) action() else onTrackingReady.add(action)
    }

    override fun getMapView(index: Int): MapView =
        screenMapView ?: throw IllegalStateException("${javaClass.simpleName} shows no map")

    override fun getOverlayManager(index: Int): OverlayManager? = overlayManager

    override fun getOverlayManager(): OverlayManager? = overlayManager

    /**
     * The map's waypoint overlay (id 2), made on first use.
     */
    fun getWaypointOverlay(): WaypointOverlay? {
        val om = overlayManager ?: return null
        return om.getOverlay(2) as? WaypointOverlay
            ?: WaypointOverlay(this, resources.getDimension(R.dimen.map_text_size)).also { om.setOverlay(2, it) }
    }

    /**
     * Shows [waypoints] on the map.
     */
    fun onWaypointsSelected(waypoints: List<Waypoint>) {
        getWaypointOverlay()?.addWaypoints(waypoints)
        screenMapView?.invalidate()
    }

    override fun getOverlayTimestamp(index: Int): Long = screenMapView?.tiledMapLayer?.id ?: -1L

    override fun getActiveTiledOverlayId(index: Int): Long = screenMapView?.tiledOverlay?.id ?: -1L

    override fun removeOverlay(index: Int) {
        screenMapView?.setTiledOverlay(null)
    }

    override fun onDialogClosed(requestCode: Int): Boolean = false

    override fun onEventDispatched(type: LayerManager.EventType, index: Int): Boolean = false

    override fun onEventHandled(type: LayerManager.EventType, index: Int): Boolean = false

    override fun setActiveOverlay(index: Int) {
    }

    /**
     * Shows [text] with a progress indicator until [removePagerFragment].
     */
    fun showProgressFragment(text: String) =
        FragmentLauncher.launch(this, ProgressFragment().apply { arguments = bundleOf("prg_ind" to true, "msg" to text) }, TAG_PROGRESS)

    fun removePagerFragment() {
        (supportFragmentManager.findFragmentByTag(TAG_PROGRESS) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    fun isToolbarVisible(): Boolean = supportActionBar?.isShowing == true

    fun showToolbarHint() {
        supportActionBar?.show()
    }

    /**
     * Shows search [results] on the map (overlay 28) and the first one's panel; they become the
     * results "search nearby" lists ([AppContainer]).
     */
    fun showSearchResults(results: List<SearchResult>) {
        AppContainer.get(this).searchResults = listOf(SearchResultGroup(results))
        showResultsOnMap(results)
    }

    private fun showResultsOnMap(results: List<SearchResult>) {
        getOverlayManager()?.getSearchResultsOverlay()?.setResults(results)
        results.firstOrNull()?.let { mapController?.showSearchResult(it) }
        mapView.invalidate()
    }

    /**
     * Lists the [groups] a search for [term] found ([SearchResultsActivity]); the result picked
     * there is shown on the map.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showSearchResultsActivity(term: String, location: Location?, groups: List<SearchResultGroup>) {
        AppContainer.get(this).searchResults = groups
        searchResultsList.launch(Intent(this, SearchResultsActivity::class.java).putExtra("term", term))
    }

    private val searchResultsList = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        @Suppress("DEPRECATION")
        r.data?.getParcelableExtra<SearchResult>("searchResult")?.let { showResultsOnMap(listOf(it)) }
    }

    /**
     * A result of the "search nearby" list ([search.ResultsLauncher], action 2317) is shown on the map.
     */
    override fun onItemSelected(actionCode: Int, selected: GroupPickerDialog.Item, returnData: Intent?) {
        if (actionCode != 2317) return
        AppContainer.get(this).getResult((selected as GroupPickerDialog.GroupItem).getId())?.let { showResultsOnMap(listOf(it)) }
    }

    override fun onItemsSelected(actionCode: Int, selected: Array<GroupPickerDialog.Item>, returnData: Intent?) {}

    /**
     * Describes a layer a wizard added: its row in the layer manager ([layerId]), its [title] and
     * the area it was made for ([bbox], null for the whole map).
     */
    class LayerInfo(val layerId: Long, val title: String, val bbox: BoundingBox? = null) {
        companion object {
            fun fromLayerInfo(ctx: Context, type: LayerManager.EventType) = LayerInfo(type.id, type.label)
        }
    }

    companion object {
        /** The layer a wizard added last; the map shows it when it comes back to the front. */
        @Volatile
        var addedLayer: LayerInfo? = null

        /** Tells the map that a wizard added [info]; see [addedLayer]. */
        fun notifyLayerAdded(info: LayerInfo) {
            addedLayer = info
        }

        private const val TAG_PROGRESS = "content_card"
    }
}
