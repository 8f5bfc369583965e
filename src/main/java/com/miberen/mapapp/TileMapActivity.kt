package com.miberen.mapapp

import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import actions.ZoomToBoundsAction
import app.map.layers.WaypointOverlay
import app.measure.MeasureActionModeCallback
import app.routedb.PlaceDatabase
import app.routedb.RouteDatabase
import app.routedb.TrackManager
import geo.BoundingBox
import projection.Projection
import R.AppLog
import R.TileTraversal
import app.listeners.GeoDataOverlay
import app.routedb.LayerManager
import R.FragmentLauncher
import com.miberen.mapapp.prefs.V11OptionsActivity
import dialogs.SelectionDialogFragment
import dialogs.SelectionResultListener
import com.miberen.mapapp.wizard.AddMBTilesLayerFragmentActivity
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity2
import com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * The map screen: the [ScreenTileMapView2] with the base layer, zoom buttons, the navigation
 * drawer ([NavigationDrawerFragment]) and the options menu (print, PNG export and the items of
 * [addMenuItem]). The map position is kept across restarts in the preferences ("map.lat" and
 * "map.lon" in microdegrees, "map.zoom"). While the full version is not bought, the consent
 * checks of the flavour run.
 */
abstract class TileMapActivity : BaseMapActivity(), TileMapViewCallback, SelectionResultListener,
    android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    protected lateinit var screenMapView: ScreenTileMapView2
    private lateinit var drawerLayout: DrawerLayout
    private var consentChecker: ConsentChecker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tile_map_activity)
        drawerLayout = findViewById(R.id.drawerLayout)
        screenMapView = findViewById(R.id.mapView)
        setMapView(screenMapView)
        mapController = TileMapTouchHandler(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<android.view.View>(R.id.zoomIn).setOnClickListener { screenMapView.zoomIn() }
        findViewById<android.view.View>(R.id.zoomOut).setOnClickListener { screenMapView.zoomOut() }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val state = savedInstanceState?.getParcelable<MapViewState>(KEY_STATE)
        val center = BoundsPresets.normalBounds.center()
        val lat = state?.mapCenter?.latitude ?: prefs.getInt("map.lat", 0).takeIf { it != 0 }?.let { geo.GeoPoint.toDegrees(it) } ?: center.latitude
        val lon = state?.mapCenter?.longitude ?: prefs.getInt("map.lon", 0).takeIf { it != 0 }?.let { geo.GeoPoint.toDegrees(it) } ?: center.longitude
        val zoom = state?.zoomLevel ?: prefs.getInt("map.zoom", DEFAULT_ZOOM)

        val layer = createBaseLayer()
        val root = ModeChecker.getCacheDirectory(this).parentFile!!
        screenMapView.init(this, root, layer, this, lat, lon, zoom)
        state?.let { screenMapView.setRotation(it.heading, false) }
        layer.requestTiles(this, layerListener)
        LayerManager.getInstance(this).findLayer(prefs.getLong(KEY_OVERLAY, -1))?.let { onEventHandled(it, -1) }

        savedInstanceState?.takeIf { it.containsKey(KEY_WAYPOINTS) }?.let { getWaypointOverlay()?.restoreState(this, it, KEY_WAYPOINTS) }
        showIntentWaypoints(intent)
        showIntentTracks(intent)
        showIntentRoutes(intent)
        RouteLauncher.routeFromIntent(this, intent)

        if (!ModeChecker.isEnabled(application)) {
            consentChecker = AppContext.getMapAppSpecifics(this).getConsentChecker(this)
            consentChecker?.startChecks(this)
        }
        GeoDataOverlay.showFromIntent(this, screenMapView, intent)
        savedInstanceState?.let { mapController?.restoreState(it) }
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(prefs: android.content.SharedPreferences, key: String?) {
        key?.let { mapController?.onSharedPreferenceChanged(prefs, it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        GeoDataOverlay.showFromIntent(this, screenMapView, intent)
        showIntentWaypoints(intent)
        showIntentTracks(intent)
        showIntentRoutes(intent)
        RouteLauncher.routeFromIntent(this, intent)
    }

    /**
     * Shows on the map the tracks the track list sent ("com.miberen.view.what" =
     * "com.miberen.view.track_ids" with the ids in "track_ids", or "crop_track" with "trackId") and
     * moves the map to them; "crop_track" starts the trim box around the track.
     */
    private fun showIntentTracks(intent: Intent?) {
        val what = intent?.getStringExtra("com.miberen.view.what")
        val ids = when (what) {
            "com.miberen.view.track_ids" -> intent.getLongArrayExtra("track_ids")
            "crop_track" -> longArrayOf(intent.getLongExtra("trackId", -1L))
            else -> null
        } ?: return
        loadTracks(ids)
        val points = ids.flatMap { TrackManager.get(this).getTrackPoints(it) }
        if (points.isNotEmpty()) screenMapView.post { getMapView().execute(ZoomToBoundsAction(this, BoundingBox.fromPoints(points))) }
        // the box's float edges are rounded outward, so that it holds each point of the track
        if (what == "crop_track" && points.isNotEmpty()) BoundingBox.fromPoints(points).run {
            mapController?.startTrimBoxMode(RectF(Math.nextDown(west.toFloat()), Math.nextUp(north.toFloat()),
                Math.nextUp(east.toFloat()), Math.nextDown(south.toFloat())))
        }
    }

    /**
     * Shows on the map the routes a list sent ("com.miberen.view.what" = "com.miberen.view.route_ids"
     * with the ids in "route_ids"; "routeId": with its details panel) and moves the map to them.
     */
    private fun showIntentRoutes(intent: Intent?) {
        if (intent?.getStringExtra("com.miberen.view.what") != "com.miberen.view.route_ids") return
        val ids = intent.getLongArrayExtra("route_ids") ?: return
        val id = intent.getLongExtra("routeId", -1L)
        val overlay = getOverlayManager()?.getRouteOverlay() ?: return
        overlay.addRoutes(ids) {
            overlay.selectedRouteId = id
            screenMapView.invalidate()
        }
        if (id != -1L) mapController?.showRouteInfo(id)
        val db = RouteDatabase.get(this)
        val points = ids.flatMap { db.getRoutePoints(it) ?: emptyList() }
        if (points.isNotEmpty()) screenMapView.post { getMapView().execute(ZoomToBoundsAction(this, BoundingBox.fromPoints(points))) }
    }

    private val layerListener = object : TiledMapLayer.ErrorListener {
        override fun onLayerReady(layer: TiledMapLayer?, msg: String?) {
            AppLog.debug("layer ready: $msg")
            screenMapView.postInvalidate()
        }

        override fun onLoadFailedWithCode(layer: TiledMapLayer?, errorCode: TiledMapLayer.ErrorListener.ErrorCode?, msg: String?) {
            AppLog.warn("layer ${layer?.getLabel(this@TileMapActivity)}: $errorCode $msg")
            screenMapView.postInvalidate()
        }
    }

    /**
     * The base layer shown at the start: the one chosen last, else the first base layer of the
     * flavour.
     */
    protected open fun createBaseLayer(): TiledMapLayer {
        val layers = LayerManager.getInstance(this)
        val saved = layers.findLayer(PreferenceManager.getDefaultSharedPreferences(this).getLong(KEY_LAYER, -1))
        val info = saved?.takeIf { !it.isOverlay } ?: layers.getLayerInfos(true).firstOrNull()
        info?.let { layers.createLayer(this, it) }?.let { return it }
        val specifics = AppContext.getMapAppSpecifics(this)
        return specifics.instantiateLayer(specifics.layerClasses.first())
    }

    /** Shows the base layer [type] (chosen in the layer chooser) and keeps the choice. */
    override fun onEventDispatched(type: LayerManager.EventType, index: Int): Boolean {
        val layer = LayerManager.getInstance(this).createLayer(this, type) ?: return false
        screenMapView.setTiledMapLayer(layer)
        layer.requestTiles(this, layerListener)
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(KEY_LAYER, type.id).apply()
        screenMapView.invalidate()
        return true
    }

    /** Shows the overlay [type] over the map, or hides it when it is shown; keeps the choice. */
    override fun onEventHandled(type: LayerManager.EventType, index: Int): Boolean {
        if (screenMapView.tiledOverlay?.id == type.id) {
            clearTiledOverlay()
        } else {
            val layer = LayerManager.getInstance(this).createLayer(this, type) ?: return false
            screenMapView.setTiledOverlay(layer)
            layer.requestTiles(this, layerListener)
            screenMapView.invalidate()
        }
        val shown = screenMapView.tiledOverlay?.id ?: -1L
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(KEY_OVERLAY, shown).apply()
        return true
    }

    override fun onResume() {
        super.onResume()
        consentChecker?.resumeChecks()
        showAddedLayer()
    }

    /** Shows the layer a wizard added ([BaseMapActivity.addedLayer]) and moves to its area. */
    private fun showAddedLayer() {
        val info = addedLayer ?: return
        addedLayer = null
        val type = LayerManager.getInstance(this).findLayer(info.layerId) ?: return
        if (type.isOverlay) onEventHandled(type, -1) else onEventDispatched(type, -1)
        info.bbox?.takeIf { it.isValid() }?.let { screenMapView.post { getMapView().execute(ZoomToBoundsAction(this, it)) } }
    }

    override fun onPause() {
        super.onPause()
        consentChecker?.pauseChecks()
        val center = screenMapView.getMapCenter()
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putInt("map.lat", (center.latitude * 1e6).toInt())
            .putInt("map.lon", (center.longitude * 1e6).toInt())
            .putInt("map.zoom", screenMapView.getZoomLevel())
            .apply()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_STATE, MapViewState.fromMapView(screenMapView))
        (getOverlayManager()?.getOverlay(2) as? WaypointOverlay)?.saveState(outState, KEY_WAYPOINTS)
        mapController?.saveState(outState)
    }

    /**
     * Shows on the map the waypoints a list sent ("com.miberen.view.what" =
     * "com.miberen.view.wpoints_ids", ids in "wps_ids") and moves the map to them; "measure_wps"
     * measures the path through them too ([MeasureActionModeCallback]).
     */
    private fun showIntentWaypoints(intent: Intent?) {
        val what = intent?.getStringExtra("com.miberen.view.what")
        if (what != "com.miberen.view.wpoints_ids" && what != "measure_wps") return
        val wps = PlaceDatabase.get(this).getWaypoints(intent.getLongArrayExtra("wps_ids") ?: return)
        if (wps.isEmpty()) return
        onWaypointsSelected(wps)
        if (what == "measure_wps") startSupportActionMode(MeasureActionModeCallback(this, wps))
        screenMapView.post { getMapView().execute(ZoomToBoundsAction(this, BoundingBox.fromPoints(wps))) }
    }

    override fun handleBack() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return
        }
        if (supportFragmentManager.popBackStackImmediate()) return
        if (mapController?.handleBackKey() == true) return
        consentChecker?.onBackRequested(this)
        super.handleBack()
    }

    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        if (isFinishing) screenMapView.shutdownTiles()
        super.onDestroy()
    }

    /** Shows the layer chooser. */
    abstract fun refreshContent()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        addMenuItem(menu)
        return true
    }

    /**
     * Adds the map's menu items: search, print and PNG export; subclasses add theirs and call this.
     * Returns the last item added.
     */
    open fun addMenuItem(menu: Menu): MenuItem {
        menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.menu_search)
        menu.add(Menu.NONE, R.id.menu_print, Menu.NONE, R.string.menu_print)
        return menu.add(Menu.NONE, R.id.menu_export_png, Menu.NONE, R.string.menu_export_png)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START)
                else drawerLayout.openDrawer(GravityCompat.START)
                true
            }
            R.id.menu_search -> {
                mapController?.startSearchMode()
                true
            }
            R.id.menu_print -> {
                printMapView()
                true
            }
            R.id.menu_export_png -> {
                exportMapToFile(getExportFile())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /** The file the PNG export writes. */
    fun getExportFile(): File = File(getExternalFilesDir(null) ?: filesDir, "map.png")

    /**
     * The choice offered after the PNG export (action 323): the first opens the image, the second
     * shares it.
     */
    override fun onSelectionResult(actionCode: Int, selected: IntArray) {
        if (actionCode == 324 && selected.isNotEmpty()) startActivity(Intent(this, LAYER_WIZARDS[selected[0]]))
        if (actionCode != 323 || selected.isEmpty()) return
        val uri = FileProvider.getUriForFile(this, "$packageName.files", getExportFile())
        val intent = if (selected[0] == 0) Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png")
        else Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
    }

    /** The flavour's download of a preset area; none by default. */
    open fun startAutoDownload() {
    }

    /**
     * Downloads the tiles of the base layer that cover [bounds] at the zoom levels from [zoomA]
     * to [zoomB] (in either order) into the tile cache, and tells the user when done.
     */
    fun startTileDownload(bounds: BoundingBox, zoomA: Int, zoomB: Int) {
        val layer = screenMapView.tiledMapLayer ?: return
        val root = ModeChecker.getCacheDirectory(this).parentFile!!
        val missing = AtomicInteger(0)
        val done = Runnable { Toast.makeText(this, R.string.download_finished, Toast.LENGTH_SHORT).show() }
        lateinit var loader: ConfigTileLoader
        val config = DefaultMapTileProvider.Config(this, 1, root, cacheDir, object : TileCallback {
            override fun onTileEvent(what: TileCallback.LoadEvent, tile: Tile) {
                if (missing.decrementAndGet() == 0) {
                    loader.shutdown()
                    runOnUiThread(done)
                }
            }
        })
        loader = ConfigTileLoader(this, config, TileBitmapMemoryCache(1), 4)
        val tiles = ArrayList<Tile>()
        TileTraversal(sampler = screenMapView.getProj()).traverse(bounds, minOf(zoomA, zoomB), maxOf(zoomA, zoomB), object : TileTraversal.TileCallback {
            override fun onTile(x: Long, y: Long, z: Int) {
                Tile(layer, x, y, z).takeIf { !it.isValidCached(this@TileMapActivity, root) }?.let { tiles.add(it) }
            }

            override fun onBounds(zoom: Int, startX: Long, endX: Long, startY: Long, endY: Long) {}
            override fun onFinish() {}
            override fun isCancelled(): Boolean = false
        }, layer.rasterTileSize)
        missing.set(tiles.size)
        if (tiles.isEmpty()) {
            loader.shutdown()
            done.run()
        } else tiles.forEach { loader.load(it, config.tileLoadCallback) }
    }

    /** The tracking service follows the route [routeIds] ([RouteSaver.startRoute]): it is shown. */
    @Suppress("UNUSED_PARAMETER")
    fun onRouteStarted(routeIds: LongArray, details: String?) = restoreRouteIds(routeIds)

    /** Closes the drawer, then runs [action]. */
    fun closeDrawerThen(action: Runnable?) {
        drawerLayout.closeDrawer(GravityCompat.START, false)
        action?.run()
    }

    /** True when the base layer's tiles may be stored for offline use (the map along a track or route). */
    fun canCacheMap(): Boolean = screenMapView.tiledMapLayer?.isUncacheable == false

    /** True when the base layer can show tiles. */
    fun isLayerUsable(): Boolean = screenMapView.tiledMapLayer?.isAvailable == true

    fun clearTiledOverlay() {
        screenMapView.setTiledOverlay(null)
        screenMapView.invalidate()
    }

    /** The drawer's screens of other parts of the app; each is joined when its screen is built. */
    open fun openTripMaster() {
        startActivity(Intent(this, TripMasterActivity::class.java))
    }
    open fun openWaypointList() {
        startActivity(Intent(this, AppContext.getMapAppSpecifics(this).getWaypointListActivityClass(this)))
    }
    open fun openTrackList() {
        startActivity(Intent(this, AppContext.getMapAppSpecifics(this).getTrackListActivityClass(this)))
    }
    open fun openRouteList() {
        startActivity(Intent(this, AppContext.getMapAppSpecifics(this).getRouteListActivityClass(this)))
    }
    /** Offers the add-layer wizards and the cached maps (action 324, see [onSelectionResult]). */
    open fun openManageLayers() {
        FragmentLauncher.launch(this, SelectionDialogFragment().apply {
            arguments = Bundle().apply {
                putInt("action", 324)
                putString("title", this@TileMapActivity.getString(R.string.manageLayers))
                putStringArray("slct.arr", this@TileMapActivity.resources.getStringArray(R.array.manage_layers))
            }
        })
    }
    open fun openOptions() = startActivity(Intent(this, V11OptionsActivity::class.java))
    open fun openHelp() = showAssetPage("help.html")

    /** The tutorial has one page. */
    open fun showTutorial(page: Int) = showAssetPage("tutorial.html")

    /** Restores the app's data from a backup file ([RestoreActivity]). */
    open fun restoreIfNeeded() = startActivity(Intent(this, RestoreActivity::class.java))

    private fun showAssetPage(page: String) =
        FragmentLauncher.launch(this, WebAssetFragment().apply { arguments = bundleOf("asset.html" to page, "chk_loc" to true) })

    override fun onViewChanged(view: MapView) {
        updateZoomButtons()
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) {
        updateZoomButtons()
    }

    private fun updateZoomButtons() {
        findViewById<android.view.View>(R.id.zoomIn).isEnabled = screenMapView.canZoomIn()
        findViewById<android.view.View>(R.id.zoomOut).isEnabled = screenMapView.canZoomOut()
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = mapController?.onSingleTap(e) ?: false
    override fun onLongPress(event: MotionEvent) {
        mapController?.onLongPress(event.x, event.y)
    }
    override fun onDrag(x: Float, y: Float): Boolean = false
    override fun onProjectionChanged(newProjection: Projection) {}
    override fun onOverzoom(overzoomFactor: Float) {
        updateZoomButtons()
    }
    override fun onHeadingChanged(heading: Float) {}
    override fun onTouch(e: MotionEvent): Boolean = mapController?.onTouchEvent(e) ?: false

    companion object {
        private const val KEY_STATE = "map.state"
        private const val KEY_WAYPOINTS = "map.waypoints"
        private const val KEY_LAYER = "map.layer.id"
        private const val KEY_OVERLAY = "map.overlay"
        const val DEFAULT_ZOOM = 5
        /** The screens of R.array.manage_layers, in its order. */
        private val LAYER_WIZARDS = arrayOf(AddTiledOnlineLayerFragmentActivity2::class.java,
            AddWMSLayerFragmentActivity2::class.java, AddMBTilesLayerFragmentActivity::class.java, CachedMapsListFragmentActivity::class.java)
    }
}
