package com.miberen.mapapp

import geo.BoundingBox
import geo.MgrsPoint
import projection.DefaultSampler

/**
 * Base of the layers that build their own [TileSource] ([createTileSource], asked on the first
 * tile and kept), the WMS overlays and the layers of [CachedTileLayer]. Only tiles inside the
 * layer's zoom range, its tile grid and its [bounds] are asked for ([isValidTile]).
 */
abstract class TileOverlayBase : TiledMapLayer {

    protected constructor() : super()

    protected constructor(baseUrl: String, labelRes: Int, localCacheName: String, imgFileExt: String, maxZoomLevel: Int) :
        super(baseUrl, labelRes, localCacheName, imgFileExt, maxZoomLevel)

    private var source: TileSource? = null

    /** Asset of the tile shown where the layer has none. */
    var oobTileAssetName: String? = null
        private set

    /** The area the layer has tiles for; null for the whole grid. */
    open val bounds: BoundingBox? = null

    fun setOobTileAssetName(name: String) {
        oobTileAssetName = name
    }

    /** The layer's tile source; null while it cannot be built. */
    open fun createTileSource(): TileSource? = null

    open fun getTileWidth(zoom: Int): Int = rasterTileSize

    open fun getTileHeight(zoom: Int): Int = rasterTileSize

    /**
     * True when tile [x], [y] at [zoom] lies in the zoom range and the grid of the layer's
     * projection and overlaps [bounds].
     */
    open fun isValidTile(x: Long, y: Long, zoom: Int): Boolean {
        if (zoom < minZoomLevel || zoom > maxZoomLevel || x < 0 || y < 0 || x >= 1L shl zoom) return false
        val grid = projection ?: DefaultSampler()
        val ts = rasterTileSize.toDouble()
        val nw = grid.pixelToProjected(x * ts, y * ts, zoom, rasterTileSize, MgrsPoint())
        if (nw.y <= grid.getBounds().minY) return false
        val box = bounds ?: return true
        grid.projectedToLonLat(nw.x, nw.y, nw, false)
        val se = grid.pixelToProjected((x + 1) * ts, (y + 1) * ts, zoom, rasterTileSize, MgrsPoint())
        grid.projectedToLonLat(se.x, se.y, se, false)
        return nw.y > box.south && se.y < box.north && se.x > box.west && nw.x < box.east
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        if (!isValidTile(tx, ty, zoomLevel)) return null
        val src = source ?: createTileSource()?.also { source = it } ?: return null
        return src.getTileUrl(tx, ty, zoomLevel)
    }
}
