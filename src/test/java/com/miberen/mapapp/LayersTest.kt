package com.miberen.mapapp

import android.graphics.BitmapFactory
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import R.Downloader
import app.routedb.LayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import wmts.LayerInfoDialog

/**
 * The registered layers, the layer chooser and the WMTS layer information, with the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LayersTest {

    private fun startMap(): NorwayMapsActivity {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        ModeChecker.setReady(app)
        // granted at installation, as normal permissions are
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        return openMap()
    }

    private fun clickLayer(tab: BaseTabFragment, cls: Class<*>) {
        val list = tab.expandableListView
        val adapter = tab.listAdapter!!
        for (g in 0 until adapter.groupCount) for (c in 0 until adapter.getChildrenCount(g)) {
            if ((adapter.getChild(g, c) as LayerManager.EventType).className == cls.name) {
                tab.onChildClick(list, View(list.context), g, c, 0)
                return
            }
        }
        throw AssertionError("${cls.name} not listed")
    }

    @Test
    fun everyRegisteredLayerRequestsAndDrawsATileFromTheServer() {
        val ctx = startMap()
        val layers = LayerManager.getInstance(ctx)
        val all = layers.getLayers(false, false) + layers.getLayers(false, true)
        val specifics = AppContext.getMapAppSpecifics(ctx)
        assertEquals(specifics.layerClasses.size + specifics.overlayClasses!!.size, all.size)
        for (info in all) {
            val layer = layers.createLayer(ctx, info)!!
            var ready = false
            layer.requestTiles(ctx, object : TiledMapLayer.ErrorListener {
                override fun onLayerReady(layer: TiledMapLayer?, msg: String?) { ready = true }
                override fun onLoadFailedWithCode(layer: TiledMapLayer?, errorCode: TiledMapLayer.ErrorListener.ErrorCode?, msg: String?) { ready = true }
            })
            // a tile over Oslo, at a level the layer has
            val z = minOf(layer.maxZoomLevel, 8)
            val tile = (layer.projection ?: projection.DefaultSampler()).lonLatToTile(10.75, 59.91, z, layer.rasterTileSize, geo.TileRange(), true)
            settle(5000) { ready && layer.getTileUrl(tile.x, tile.y, z) != null }
            val url = layer.getTileUrl(tile.x, tile.y, z)
            assertNotNull(info.className, url)
            val bmp = Downloader.connectUrl(url!!).openStream().use { BitmapFactory.decodeStream(it) }
            assertNotNull("${info.className}: $url", bmp)
        }
    }

    @Test
    fun choosingABaseLayerSwitchesTheMapAndIsKept() {
        val map = startMap()
        assertTrue(map.mapView.tiledMapLayer is com.miberen.mapapp.layers.NorwayTopoMapsLayer)
        val tab = openLayerTab(map, 0)
        val list = tab.expandableListView
        assertTrue(list.isItemChecked(tab.findItemPosition(map.mapView.tiledMapLayer.id, tab.expansionPosition)))

        clickLayer(tab, AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java)
        settle(2000)
        val osm = map.mapView.tiledMapLayer
        assertTrue(osm is AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo)
        assertTrue(list.isItemChecked(tab.findItemPosition(osm.id, tab.expansionPosition)))
        assertNotNull(osm.getTileUrl(8, 4, 4))

        // the choice is the base layer at the next start
        val again = Robolectric.buildActivity(NorwayMapsActivity::class.java).setup().get()
        assertEquals(osm.id, again.mapView.tiledMapLayer.id)
    }

    @Test
    fun theHistoricalMapDrawsOsloFromOslosRow() {
        val map = startMap()
        clickLayer(openLayerTab(map, 0), com.miberen.mapapp.layers.HistoricalMapLayer::class.java)
        settle(2000)
        map.mapView.centerOn(59.91, 10.75)
        repeat(3) { draw(map.mapView as View); settle(1000) }
        // the tile under Oslo is stored under its own row, not under one 2^z rows further north
        val layer = map.mapView.tiledMapLayer
        val z = map.mapView.zoomLevel
        val t = layer.projection!!.lonLatToTile(10.75, 59.91, z, layer.rasterTileSize, geo.TileRange(), false)
        assertTrue(java.io.File(map.getExternalFilesDir(null), layer.getTileFilePath(t.x, t.y, z)!!).isFile)
    }

    @Test
    fun anOverlayIsShownOverTheMapAndHiddenByASecondClick() {
        val map = startMap()
        val tab = openLayerTab(map, 1)
        assertTrue(tab is LayerTabsFragment.OverlayLayersTab)
        val adapter = tab.listAdapter!!
        val titles = (0 until adapter.groupCount).map { adapter.getGroup(it) }
        assertEquals(listOf(map.getString(R.string.layers_standard), map.getString(R.string.layers_special), map.getString(ResourceIds.resIdOtherLayers)), titles)

        clickLayer(tab, AtlTileCacheInfo.AtlHillshadingOverlay::class.java)
        settle(2000)
        val overlay = map.mapView.tiledOverlay
        assertTrue(overlay is AtlTileCacheInfo.AtlHillshadingOverlay)
        assertTrue(tab.expandableListView.isItemChecked(tab.findItemPosition(overlay.id, tab.expansionPosition)))

        clickLayer(tab, AtlTileCacheInfo.AtlHillshadingOverlay::class.java)
        assertNull(map.mapView.tiledOverlay)
        assertEquals(0, tab.expandableListView.checkedItemCount)
    }

    @Test
    fun theLayerInformationShowsTheWmtsServiceAndAnErrorForBrokenCapabilities() {
        val map = startMap()
        val tab = openLayerTab(map, 0)
        // the information button of the topo map's row: the layer's credits with its WMTS layer
        val list = tab.expandableListView
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(android.R.id.text1)?.text == map.getString(types.LayerType.TOPO) }
        row.findViewById<View>(ViewIds.actionButton).performClick()
        val credits = ShadowAlertDialog.getLatestAlertDialog()
        settle(3000) { credits.findViewById<TextView>(R.id.tv_title)?.text == "Topografisk norgeskart" }
        assertEquals("Topografisk norgeskart", credits.findViewById<TextView>(R.id.tv_title).text.toString())
        credits.findViewById<View>(R.id.bt_details).performClick()
        settle(300)
        val dlg = map.supportFragmentManager.fragments.filterIsInstance<LayerInfoDialog>().single()
        val v = dlg.requireView()
        settle(3000) { v.findViewById<TextView>(R.id.tv_layer_title).text.isNotEmpty() }
        assertEquals("Kartverket WMTS", v.findViewById<TextView>(R.id.tv_service_title).text.toString())
        assertEquals("Topografisk norgeskart", v.findViewById<TextView>(R.id.tv_layer_title).text.toString())
        assertTrue(v.findViewById<TextView>(R.id.tv_service_contact_mail).text.contains("maps@exampleapp.example"))

        // capabilities that cannot be read: the dialog says so
        val broken = LayerInfoDialog().apply {
            arguments = android.os.Bundle().apply {
                putString("capsUrl", "https://cache.kartverket.no/v1/wmts/1.0.0/missing.xml")
                putString("layerId", "topo")
            }
        }
        broken.show(map.supportFragmentManager, "broken")
        val err = { broken.view?.findViewById<TextView>(R.id.tv_error) }
        settle(3000) { err()?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, err()!!.visibility)
        assertTrue(err()!!.text.isNotEmpty())
        assertEquals(View.GONE, broken.requireView().findViewById<View>(R.id.group_layer).visibility)
    }

    @Test
    fun theMapOverlaysTabSwitchesTheMapsOverlaysAndHidesTheTiledOne() {
        val map = startMap()
        val waypoints = map.getWaypointOverlay()!!
        val tab = openLayerTab(map, 2) as MapTiledAndMapViewOverlaysListTabFragment
        val adapter = tab.listAdapter!!
        val rows = (0 until adapter.groupCount).flatMap { g -> (0 until adapter.getChildrenCount(g)).map { c -> Triple(g, c, adapter.getChild(g, c) as MapTiledAndMapViewOverlaysListTabFragment.OverlayListItem) } }
        val (g, c, _) = rows.first { it.third.item === waypoints }
        tab.onChildClick(tab.expandableListView, View(map), g, c, 0)
        assertTrue(!waypoints.isVisible)

        // a tiled overlay checked here shows the chooser's button that hides it again
        val (tg, tc, _) = rows.first { (it.third.item as? LayerManager.EventType)?.className == AtlTileCacheInfo.AtlContourLinesOverlay::class.java.name }
        tab.onChildClick(tab.expandableListView, View(map), tg, tc, 0)
        assertTrue(map.mapView.tiledOverlay is AtlTileCacheInfo.AtlContourLinesOverlay)
        val hide = map.supportFragmentManager.findFragmentByTag("layerToggle")!!.requireView().findViewById<View>(R.id.btnClearOverlays)
        assertEquals(View.VISIBLE, hide.visibility)
        hide.performClick()
        assertNull(map.mapView.tiledOverlay)
    }

    @Test
    fun aLayerListThatIsNoJsonLeavesTheLastGoodListCachedAndShown() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        stubs.server.StandInServer.start()
        // the server answers this address with XML, not with a layer list
        val url = "https://cache.kartverket.no/v1/wmts/1.0.0/WMTSCapabilities.xml"
        val good = "{\"result\":[]}"
        CachedResourceStore.get(app).storeValue(url, good)
        var shown: org.json.JSONObject? = null
        TileServerCache.fetch(app, url, { shown = it }, object : ErrorCallback {
            override fun onError(errorCode: ErrorCallback.ErrorCode, message: String?) {}
        })
        settle(5000) { shown != null }
        assertEquals(good, shown?.toString())
        assertEquals(good, CachedResourceStore.get(app).getCachedValue(url))
    }
}
