package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.abs

/**
 * Collects the visible tiles of a frame ([addTile]), asks the tile queue for their bitmaps, the
 * ones nearest the center tile first, and draws them: the base layer, then the tiled overlay.
 * Tiles the memory cache does not hold yet are requested and drawn in a later frame.
 *
 * @param maxTasks the most tiles of a layer that may miss the memory cache per frame.
 */
class TileDrawer(private val queue: PendingRequestQueue, private val maxTasks: Int, private val showBorders: Boolean) {

    private class Entry(val matrix: Matrix, val x: Long, val y: Long, val zoom: Int)

    private var layer: TiledMapLayer? = null
    private var overlay: TiledMapLayer? = null
    private val entries = ArrayList<Entry>()
    private var centerX = 0L
    private var centerY = 0L
    private val tileMatrix = Matrix()

    fun setTiledMapLayer(layer: TiledMapLayer) {
        this.layer = layer
        entries.clear()
    }

    fun setTiledOverlay(overlay: TiledMapLayer?) {
        this.overlay = overlay
    }

    /** The tile at the view center; tiles are requested by their distance to it. */
    fun setCenterTile(x: Long, y: Long, zoom: Int, animating: Boolean) {
        centerX = x
        centerY = y
    }

    /** Adds the tile x, y at [zoom], placed by [matrix] (the tile's top-left corner at 0, 0). */
    fun addTile(matrix: Matrix, x: Long, y: Long, zoom: Int) {
        entries.add(Entry(Matrix(matrix), x, y, zoom))
    }

    /** Tile-level overlays: ScreenTileMapView2 hands none in yet (prepareOverlay). */
    fun addOverlay(overlay: Any?) {
    }

    fun removeOverlay(overlay: Any?) {
    }

    /**
     * Draws the collected tiles and forgets them.
     */
    fun draw(ctx: Context, canvas: Canvas, paint: Paint, zoom: Int) {
        val base = layer ?: return
        entries.sortBy { abs(it.x - centerX) + abs(it.y - centerY) }
        val size = base.rasterTileSize.toFloat()
        for (layer in listOfNotNull(base, overlay)) {
            var requests = 0
            for (e in entries) {
                if (e.zoom != zoom) continue
                val tile = Tile(layer, e.x, e.y, e.zoom)
                val data = if (requests < maxTasks) queue.createRequest(ctx, tile) else queue.getCachedTile(tile)
                if (data == null) requests++
                val bmp = data?.bitmap
                if (bmp == null || bmp.isRecycled) continue
                tileMatrix.setScale(size / bmp.width, size / bmp.height)
                tileMatrix.postConcat(e.matrix)
                canvas.drawBitmap(bmp, tileMatrix, paint)
            }
        }
        if (showBorders) {
            for (e in entries) {
                canvas.save()
                canvas.concat(e.matrix)
                canvas.drawRect(0f, 0f, size, size, paint)
                canvas.restore()
            }
        }
        entries.clear()
    }

    fun clear() {
        entries.clear()
    }

    fun recycle() {
        clear()
    }

    fun shutdown() {
        clear()
    }
}
