package com.miberen.mapapp.wizard

import android.app.Application
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.features.LayerSettingsViewModel
import app.routedb.LayerManager
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.DefaultMapTileProvider
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.ModeChecker
import com.miberen.mapapp.NorwayMapsActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.SkuCache
import com.miberen.mapapp.Tile
import com.miberen.mapapp.TileCallback
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo
import com.miberen.mapapp.openLayerTab
import com.miberen.mapapp.openMap
import com.miberen.mapapp.settle
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import dialogs.MessageDialogFragment
import geo.TileRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import projection.DefaultSampler
import stubs.server.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The add-layer wizards (online tiles, WMS, MBTiles) with the stand-in server: the layer each
 * makes is listed, shown by the map and draws.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddLayerWizardsTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun server() {
        StandInServer.start()
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
    }

    /** The add-layer features come with the full version: the test buys it. */
    private fun buy() = SkuCache.getInstance(app).storeSkus(app, listOf("full_version"))

    /** The wizard [cls], the full version bought. */
    private fun <T : android.app.Activity> wizard(cls: Class<T>): T {
        buy()
        return Robolectric.buildActivity(cls).setup().visible().get().also { settle(500) }
    }

    /** The one layer a wizard added, of class [cls]. */
    private fun addedLayer(cls: Class<*>) =
        LayerManager.getInstance(app).getLayerInfos(true, true).single().also { assertEquals(cls.name, it.className) }

    /** The map file [file] added in its wizard (the full version bought), which names it [name] from the file. */
    private fun addMapFile(file: File, name: String) {
        buy()
        val act = Robolectric.buildActivity(AddMBTilesLayerFragmentActivity::class.java,
            Intent(app, AddMBTilesLayerFragmentActivity::class.java).setData(Uri.fromFile(file))).setup().visible().get()
        settle(3000) { act.findViewById<View>(R.id.btAddMap).isEnabled }
        assertEquals(name, act.findViewById<EditText>(R.id.etMapName).text.toString())
        act.findViewById<View>(R.id.btAddMap).performClick()
        assertTrue(act.isFinishing)
    }

    private fun proceed(act: android.app.Activity, until: () -> Boolean = { false }) {
        act.findViewById<View>(R.id.btProceed).performClick()
        settle(8000, until)
        settle(300)
    }

    /** Loads tile [z]/[x]/[y] of [layer] through the map's tile provider; its bitmap. */
    private fun drawTile(layer: TiledMapLayer, x: Long, y: Long, z: Int): Bitmap {
        val root = ModeChecker.getCacheDirectory(app).parentFile!!
        val provider = DefaultMapTileProvider(DefaultMapTileProvider.Config(app, 10, root, app.cacheDir, object : TileCallback {
            override fun onTileEvent(what: TileCallback.LoadEvent, tile: Tile) {}
        }))
        val tile = Tile(layer, x, y, z)
        provider.createRequest(app, tile)
        settle(5000) { provider.createRequest(app, tile) != null }
        return provider.createRequest(app, tile)!!.bitmap!!
    }

    /** The map after a wizard closed: it shows the added layer. */
    private fun startMap(): NorwayMapsActivity {
        ModeChecker.setReady(app)
        return openMap().also { settle(500) }
    }

    @Test
    fun anOnlineLayerFromAServerUrlIsListedInTheChooserAndDraws() {
        val act = wizard(AddTiledOnlineLayerFragmentActivity2::class.java)
        val vm = ViewModelProvider(act)[LayerSettingsViewModel::class.java]
        act.findViewById<EditText>(R.id.etBaseUrl).setText("https://tile.openstreetmap.org/")
        // the first click checks a tile and shows the preview with the zoom range
        proceed(act) { vm.cachingAllowed }
        assertTrue(vm.cachingAllowed)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.mapViewRoot).visibility)
        proceed(act)
        assertEquals("tile.openstreetmap", act.findViewById<EditText>(R.id.layerNameInput).text.toString())
        proceed(act) { act.isFinishing }
        assertTrue(act.isFinishing)

        val layers = LayerManager.getInstance(app)
        val row = addedLayer(CustomTileCacheInfo::class.java)
        val map = startMap()
        assertEquals(row.id, map.mapView.tiledMapLayer.id)

        val adapter = openLayerTab(map, 0).listAdapter!!
        val listed = (0 until adapter.groupCount).flatMap { g -> (0 until adapter.getChildrenCount(g)).map { adapter.getChild(g, it) } }
        assertTrue(listed.any { (it as LayerManager.EventType).id == row.id })

        val layer = layers.createLayer(app, row)!!
        val bmp = drawTile(layer, 8, 4, 4)
        assertEquals(256, bmp.width)
    }

    @Test
    fun aPredefinedLayerOfTheLayerServerFillsTheFormAndKeepsItsCachingFlag() {
        val act = wizard(AddTiledOnlineLayerFragmentActivity2::class.java)
        val vm = ViewModelProvider(act)[LayerSettingsViewModel::class.java]
        shadowOf(act).clickMenuItem(1)
        settle(5000) { vm.suggestions != null }
        val names = vm.suggestions!!.map { it.layerName }
        act.onSelectionResult(1, intArrayOf(names.indexOf("Google road")))
        settle(300)
        assertEquals("https://mt1.google.com/vt/lyrs=m&", vm.baseUrl)
        assertEquals("Google", vm.tilingScheme)
        // the server does not allow caching Google's tiles
        assertFalse(vm.cachable)
        act.onSelectionResult(1, intArrayOf(names.indexOf("OpenTopoMap")))
        settle(5000) { vm.cachingAllowed }
        assertEquals("https://tile.opentopomap.org/", act.findViewById<EditText>(R.id.etBaseUrl).text.toString())
        assertTrue(vm.cachable)
        assertEquals(15, vm.maxZoom)
    }

    @Test
    fun anUnreachableTileUrlShowsTheWizardsErrorAndStaysOnThePage() {
        val act = wizard(AddTiledOnlineLayerFragmentActivity2::class.java)
        act.findViewById<EditText>(R.id.etBaseUrl).setText("https://tiles.unreachable.example/")
        proceed(act) { act.supportFragmentManager.fragments.any { f -> f.childFragmentManager.fragments.any { it is MessageDialogFragment } } }
        val dialog = act.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<MessageDialogFragment>().single()
        assertEquals(act.getString(R.string.errorTitle), dialog.requireArguments().getString("title"))
        assertTrue(dialog.requireArguments().getString("msg")!!.contains("tiles.unreachable.example"))
        assertTrue(act.findViewById<View>(R.id.btProceed).isEnabled)
        assertEquals("1 / 2", act.findViewById<TextView>(R.id.tvPosition).text.toString())
        assertTrue(LayerManager.getInstance(app).getLayerInfos(true, true).isEmpty())
    }

    @Test
    fun aWmsLayerFromTheServersCapabilitiesIsAddedAndDraws() {
        val act = wizard(AddWMSLayerFragmentActivity2::class.java)
        act.findViewById<EditText>(R.id.etCaps).setText("https://wms.geonorge.no/skwms1/wms.ssr2")
        proceed(act) { act.findViewById<TextView>(R.id.tv_service_title)?.text?.toString() == "Stedsnavn" }
        assertEquals("Stedsnavn", act.findViewById<TextView>(R.id.tv_service_title).text.toString())
        proceed(act) // to the layers, the first one chosen
        proceed(act) // to the name
        assertEquals("bebyggelse", act.findViewById<EditText>(R.id.layerNameInput).text.toString())
        proceed(act) { act.isFinishing }
        assertTrue(act.isFinishing)

        val layers = LayerManager.getInstance(app)
        val row = addedLayer(CustomWMSTiledMapLayer::class.java)
        assertEquals(row.id, startMap().mapView.tiledMapLayer.id)
        val layer = layers.createLayer(app, row)!!
        assertTrue(layer.getTileUrl(8, 4, 4)!!.contains("LAYERS=bebyggelse"))
        assertEquals(256, drawTile(layer, 8, 4, 4).width)
    }

    @Test
    fun anMbtilesFileTheTestWritesBecomesALayerWhoseTilesDraw() {
        val file = File(app.cacheDir, "oslo.mbtiles")
        val tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
        val png = ByteArrayOutputStream().also { tile.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val xy = DefaultSampler().lonLatToTile(10.75, 59.91, 10, 256, TileRange(), true)
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            for ((k, v) in listOf("name" to "Oslo", "format" to "png", "bounds" to "10.6,59.8,10.9,60.0")) {
                db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v))
            }
            // rows count from the bottom in MBTiles
            db.execSQL("INSERT INTO tiles VALUES (10, ?, ?, ?)", arrayOf<Any>(xy.x, (1L shl 10) - 1 - xy.y, png))
        }
        addMapFile(file, "Oslo")
        val layers = LayerManager.getInstance(app)
        val row = addedLayer(MBTilesTCInfo::class.java)
        assertEquals(row.id, startMap().mapView.tiledMapLayer.id)
        val layer = layers.createLayer(app, row)!!
        assertEquals(null, layer.getTileUrl(xy.x + 1, xy.y, 10))
        assertEquals(Color.rgb(200, 40, 40), drawTile(layer, xy.x, xy.y, 10).getPixel(128, 128))

        // a second file's layer keeps its tiles apart from the first's
        addMapFile(file.copyTo(File(app.cacheDir, "bergen.mbtiles")), "Oslo")
        val second = layers.createLayer(app, layers.getLayerInfos(true, true).single { it.id != row.id })!!
        assertNotEquals(Tile(layer, xy.x, xy.y, 10).cacheKey, Tile(second, xy.x, xy.y, 10).cacheKey)
    }

    /** A Mapsforge map file of an empty area around Oslo (format 3: header, one zoom interval, empty blocks). */
    private fun writeMapFile(file: File) {
        val (minLat, minLon, maxLat, maxLon) = listOf(59.90, 10.70, 59.93, 10.78)
        val grid = DefaultSampler()
        val nw = grid.lonLatToTile(minLon, maxLat, 10, 256, TileRange(), true)
        val se = grid.lonLatToTile(maxLon, minLat, 10, 256, TileRange(), true)
        val blocks = ((se.x - nw.x + 1) * (se.y - nw.y + 1)).toInt()
        val header = java.io.ByteArrayOutputStream()
        val fileSize = 20 + 4 + 82 + 5L * blocks
        java.io.DataOutputStream(header).apply {
            writeInt(3); writeLong(fileSize); writeLong(1700000000000L)
            for (v in listOf(minLat, minLon, maxLat, maxLon)) writeInt((v * 1e6).toInt())
            writeShort(256); writeByte(8); write("Mercator".toByteArray())
            writeByte(0x08); writeByte(9); write("Oslo test".toByteArray())
            writeShort(0); writeShort(0)
            writeByte(1); writeByte(10); writeByte(0); writeByte(14); writeLong(106); writeLong(5L * blocks)
        }
        java.io.DataOutputStream(file.outputStream()).use { out ->
            out.write("mapsforge binary OSM".toByteArray()); out.writeInt(header.size()); out.write(header.toByteArray())
            // every block empty: its index entry points at the end of the sub-file
            repeat(blocks) { out.writeByte(0); out.writeInt(5 * blocks) }
        }
    }

    @Test
    fun aMapsforgeMapFileBecomesALayerThatTheDeviceDraws() {
        val file = File(app.cacheDir, "oslo.map").also { writeMapFile(it) }
        addMapFile(file, "Oslo test")
        val layer = LayerManager.getInstance(app).createLayer(app, addedLayer(MapsforgeTileCacheInfo::class.java))!!
        val xy = DefaultSampler().lonLatToTile(10.75, 59.91, 10, 256, TileRange(), true)
        val bmp = drawTile(layer, xy.x, xy.y, 10)
        assertEquals(256, bmp.width)
        assertEquals(255, Color.alpha(bmp.getPixel(128, 128)))
    }

    @Test
    fun withoutTheFullVersionTheWizardsCloseAndOfferTheUpgrade() {
        val act = Robolectric.buildActivity(AddWMSLayerFragmentActivity2::class.java).setup().get()
        assertTrue(act.isFinishing)
        assertFalse(ModeChecker.isFullVersion(app))
    }
}
