package com.miberen.mapapp

import R.FileUtils
import R.RangeHelper
import android.content.Context
import java.io.File
import kotlin.math.pow

/**
 * Describes a tile of the map.
 * Just contains controller data for the tile, does not contain the bitmap or actual drawing logic.
 */
class Tile(
        val layer: TiledMapLayer,
        val tileX: Long,
        val tileY: Long,
        val zoom: Int
) {
    private val wrappedX: Long
    private val wrappedY: Long

    val cacheKey: String
    val relativePath: String?
    private var cacheable: Boolean
    private var cachedFile: File? = null
    private var url: String? = null

    /**
     * zoomTiles is 2^zoom (for example 4 at zoom 2). Both keys are built from the wrapped
     * coordinates, so tiles that wrap to the same position share a cache key and a file.
     */
    init {
        // wrap tile x and y into the tile range of the zoom level
        val zoomTiles = 2.0.pow(zoom.toDouble()).toInt()
        wrappedX = RangeHelper.wrap(tileX, zoomTiles)
        wrappedY = RangeHelper.wrap(tileY, zoomTiles)

        cacheKey = layer.getLocalTilePath(wrappedX, wrappedY, zoom)
        relativePath = layer.getTileFilePath(wrappedX, wrappedY, zoom)

        cacheable = layer.isOverlay
    }

    fun isValidCached(ctx: Context, fRoot: File): Boolean {
        // A tile without a relative path has no file on disk and always counts as validly cached.
        return if (relativePath == null) {
            true
        } else {
            val file = getExistingFile(fRoot)
            if (file == null || !file.exists()) {
                return false
            }
            // An existing file that the layer can still import is not yet a valid cache entry.
            !layer.canImportFile(ctx, file)
        }
    }

    fun getExistingFile(fRoot: File): File? {
        val file = resolveFile(fRoot)
        return if ((file != null) && file.exists()) file else null
    }

    fun resolveFile(fRoot: File): File? {
        if (relativePath == null) {
            return null
        }
        // The file is resolved once and then kept, so later calls ignore a different fRoot.
        if (cachedFile == null) {
            cachedFile = FileUtils.getOrCreateFile(fRoot, relativePath, false)
        }
        return cachedFile
    }

    fun getUrl(): String? {
        if (layer.isLookingUpSource) return null

        // The URL is built once and reused. A null result is not stored, so it is asked for again
        // on the next call.
        val url = this.url ?: layer.getTileUrl(wrappedX, wrappedY, zoom).also {
            this.url = it
        }

        return url
    }

    override fun toString(): String {
        return "$tileX / $tileY / $zoom"
    }
}

/**
 * The name the tile tasks and [MbTilesDao] give a [Tile].
 */
typealias TileRequest = Tile
