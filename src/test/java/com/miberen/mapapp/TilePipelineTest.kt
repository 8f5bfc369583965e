package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer
import java.io.File

/**
 * Rules of the tile pipeline and the map view that the map screen rests on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TilePipelineTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    class TestLayer(tileSize: Int = 256, min: Int = 0) : TiledMapLayer("https://tile.openstreetmap.org/", -1, "test", ".png", 18, tileSize) {
        init { minZoomLevel = min }
    }

    @Test
    fun aCorruptTileOnDiskIsNotTakenAsLoadedAndIsDownloadedAgain() {
        StandInServer.start()
        val events = ArrayList<TileCallback.LoadEvent>()
        val root = File(ctx.filesDir, "root")
        val config = DefaultMapTileProvider.Config(ctx, 10, root, ctx.cacheDir, object : TileCallback {
            override fun onTileEvent(what: TileCallback.LoadEvent, tile: Tile) { synchronized(events) { events += what } }
        })
        val provider = DefaultMapTileProvider(config)
        val tile = Tile(TestLayer(), 3, 2, 4)
        val file = tile.resolveFile(root)!!
        file.parentFile!!.mkdirs()
        file.writeText("not a tile")

        assertNull(provider.createRequest(ctx, tile))
        settle(5000) { synchronized(events) { events.isNotEmpty() } }
        assertEquals(listOf(TileCallback.LoadEvent.LoadFail), events)
        assertTrue(!file.exists())
        assertNull(provider.createRequest(ctx, tile))
        settle(5000) { provider.createRequest(ctx, tile) != null }
        assertNotNull(BitmapFactory.decodeFile(file.path))

        // the downloader's own read of the disk also refuses a corrupt file and fetches the tile
        val other = Tile(TestLayer(), 4, 2, 4)
        other.resolveFile(root)!!.writeText("not a tile")
        events.clear()
        ConfigTileLoader(ctx, config, TileBitmapMemoryCache(4), 1).load(other, config.tileLoadCallback)
        settle(5000) { synchronized(events) { events.isNotEmpty() } }
        assertEquals(listOf(TileCallback.LoadEvent.LoadSuccess), events)
        assertNotNull(BitmapFactory.decodeFile(other.resolveFile(root)!!.path))
    }

    @Test
    fun aFrameAtItsRequestLimitStillDrawsTheTilesTheMemoryHolds() {
        StandInServer.start()
        val provider = DefaultMapTileProvider(DefaultMapTileProvider.Config(ctx, 10, ModeChecker.getCacheDirectory(ctx).parentFile!!, ctx.cacheDir, object : TileCallback {
            override fun onTileEvent(what: TileCallback.LoadEvent, tile: Tile) {}
        }))
        val layer = TestLayer()
        val cached = Tile(layer, 5, 2, 4)
        provider.createRequest(ctx, cached)
        assertTrue(settle(5000) { provider.createRequest(ctx, cached) != null })

        // one request a frame: the center tile misses and takes it, the held tile beside it is drawn all the same
        val drawer = TileDrawer(provider, 1, false).apply { setTiledMapLayer(layer); setCenterTile(4, 2, 4, false) }
        drawer.addTile(Matrix(), 4, 2, 4)
        drawer.addTile(Matrix().apply { setTranslate(256f, 0f) }, 5, 2, 4)
        val frame = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888)
        drawer.draw(ctx, Canvas(frame), Paint(), 4)
        assertEquals(provider.createRequest(ctx, cached)!!.bitmap!!.getPixel(128, 128), frame.getPixel(384, 128))
        assertEquals(0, frame.getPixel(128, 128))
    }

    private fun mapView(layer: TiledMapLayer, zoom: Int): ScreenTileMapView2 {
        val act = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        return ScreenTileMapView2(act).apply {
            init(act, ctx.filesDir, layer, object : TileMapViewCallback {
                override fun onViewChanged(view: MapView) {}
                override fun onSingleTapConfirmed(e: MotionEvent) = false
                override fun onLongPress(event: MotionEvent) {}
                override fun onDrag(x: Float, y: Float) = false
                override fun onZoomLevelChanged(newZoomLevel: Int) {}
                override fun onProjectionChanged(newProjection: projection.Projection) {}
                override fun onOverzoom(overzoomFactor: Float) {}
                override fun onHeadingChanged(heading: Float) {}
                override fun onTouch(e: MotionEvent) = false
            }, 60.0, 10.0, zoom)
        }
    }

    @Test
    fun panningClampsTheLatitudeAndATileSizeChangeKeepsTheZoomInTheLayersRange() {
        val view = mapView(TestLayer(), 2)
        view.centerOn(86.0, 10.0)
        assertEquals(85.0, view.getMapCenter().latitude, 0.0)
        view.centerOn(-88.0, 190.0)
        assertEquals(-85.0, view.getMapCenter().latitude, 0.0)

        // 256 -> 512 px tiles: one level less, but not below the new layer's minimum
        view.setTiledMapLayer(TestLayer(512, min = 2))
        assertEquals(2, view.zoomLevel)
        // 512 -> 256 px tiles at the top: one level more, but not above the maximum
        view.isValidZoomLevel(18)
        view.setTiledMapLayer(TestLayer(256))
        assertEquals(18, view.zoomLevel)
    }

    @Test
    fun overzoomingPastTheLayersMaximumScalesTheMetersPerPixelOnce() {
        val view = mapView(TestLayer(), 18)
        val atMax = view.getMetersPerPixel()
        assertTrue(view.zoomIn(null))
        assertEquals(atMax / view.getOverZoomFactor(), view.getMetersPerPixel(), atMax * 1e-4)
    }

    @Test
    fun aPinchStartsOnTheSecondFingerAndEndsWhenItLifts() {
        val calls = ArrayList<String>()
        val listener = object : MapGestureDetector.Listener {
            override fun onTouchDown() = true
            override fun onTouchUp(x: Float, y: Float) {}
            override fun onScale(x: Float, y: Float, scale: Float, scrollX: Float, scrollY: Float) = true
            override fun onScroll(x: Float, y: Float) = true
            override fun onTwoFingerDown(x: Float, y: Float, span: Float) = true
            override fun onScaleEnd() = true.also { calls += "end" }
            override fun onLongPress(x: Float, y: Float) {}
            override fun onScaleStart(x: Float, y: Float) { calls += "start" }
            override fun onGestureEnd() {}
        }
        val detector = MapGestureDetector(ctx, listener, 1000, 1000)
        val t = SystemClock.uptimeMillis()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 300f + 300 * it; y = 500f } }
        fun ev(action: Int, n: Int) = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        detector.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 1))
        detector.onTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2))
        assertEquals(listOf("start"), calls)
        detector.onTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2))
        assertEquals(listOf("start", "end"), calls)
    }

    @Test
    fun theLayersTableHoldsEachLayersZoomRange() {
        app.routedb.LayerManager.getInstance(ctx).readableDatabase.rawQuery("SELECT min_zoom, max_zoom FROM layers WHERE class = ?", arrayOf(AtlTileCacheInfo.OpenTopoMapsTileCacheInfo::class.java.name)).use {
            assertTrue(it.moveToFirst())
            assertEquals(0, it.getInt(0))
            assertEquals(15, it.getInt(1))
        }
    }
}
