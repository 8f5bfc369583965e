package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import geo.BoundingBox
import java.io.File

/**
 * Base of the layers drawn on the device from a map file ([sourceFile], one of
 * [fileExtensions]): a tile not yet in the tile cache is drawn by the layer's
 * [TileLayerSource] ([createTileLayer]) into its cache file, then loaded from there.
 */
abstract class TileLayerBase : TiledMapLayer(), TileSourceProvider {

    abstract var tileExtension: String
    abstract val layerName: String

    /** The map file; set by [init]. */
    protected var sourceFile: File? = null

    /** The map file's area, read when it is set. */
    protected var cachedBounds: BoundingBox? = null

    /** Told when the layer's settings change. */
    var configListener: MapConfig.ConfigListener? = null

    abstract var bounds: BoundingBox

    private var appContext: Context? = null
    private var source: MapFileSource? = null

    /** Until a zoom limit is set, the map file's ([MapFileSource.getMaxZoom]). */
    override var maxZoomLevel: Int = 0
        get() = if (field > 0) field else source?.getMaxZoom() ?: 0

    abstract fun createTileLayer(ctx: Context): TileLayerSource?

    abstract fun createMapFileSource(ctx: Context, mapFile: File, projectionRegistry: ProjectionRegistry): MapFileSource

    open fun createConfigView(activity: Activity, inflater: LayoutInflater): View? = null

    open fun getConfig(): MapConfig? = null

    override fun getName(): String = layerName

    override fun createSource(ctx: Context, file: File, projectionRegistry: ProjectionRegistry) =
        createMapFileSource(ctx, file, projectionRegistry)

    override fun init(ctx: Context, initConfig: InitConfig, errorReport: ErrorReport?) {
        super.init(ctx, initConfig, errorReport)
        appContext = ctx.applicationContext
        val file = (initConfig as MapFileInitConfig).mapFile
        sourceFile = file
        source = createMapFileSource(ctx, file, ProjectionRegistry.getInstance()).also { src ->
            cachedBounds = src.getBounds()
            if (!src.getStatus().ok) errorReport?.report(initConfig.label, src.getStatus().message)
        }
    }

    /** A name for each tile of the map, so that the tile loaders ask for it; the file itself is never fetched. */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? =
        sourceFile?.takeIf { zoomLevel in minZoomLevel..maxZoomLevel }?.let { "${it.toURI()}#$zoomLevel/$tx/$ty" }

    /** Draws the tile into its cache file when it is not there, then loads it. */
    override fun createTileRequest(tile: Tile): TileTask = object : TileLoadTask(tile) {
        override fun run() {
            val file = fsProvider.getFile(tile)
            val ctx = appContext
            if (file != null && !file.exists() && ctx != null) {
                file.parentFile?.mkdirs()
                createTileLayer(ctx)?.renderToFile(tile.tileX, tile.tileY, tile.zoom, file)
            }
            super.run()
        }
    }

    /** The map file and render theme of a layer drawn on the device. */
    class MapFileInitConfig(
        val mapFile: File, val renderThemeName: String?, label: String, localCacheName: String, minZoom: Int = 0,
        maxZoom: Int = 0, tiledOverlay: Boolean = false
    ) : InitConfig(mapFile.path, label, localCacheName, ".png", minZoom, maxZoom, 256, true, tiledOverlay)
}
