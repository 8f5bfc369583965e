/*
 * Defines a cached tile layer for historical maps in EPSG:25833 whose fallback delegate requests
 * PNG tiles from a WMS 1.1.1 service. The layer and its fallback share one grid.
 */
package com.miberen.mapapp.layers

import android.content.Context
import com.miberen.mapapp.CachedTileLayer
import com.miberen.mapapp.MapLayerList
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import geo.BoundingBox2
import proj.CoordinateSystem
import types.LayerType
import wms.TileCacheSettings
import wms.WmsConfig
import wms.WmsVersion

class HistoricalMapLayer : CachedTileLayer(
        LayerType.HISTORICAL,
        "no_historical",
        ".png",
        9,
        "no_hstXXX") {

    // Extent in EPSG:25833 (ETRS89 / UTM zone 33N)
    private val extent = BoundingBox2(-86671.0, 6432680.0, 1120670.0, 7968880.0, 25833)
    /**
     * Passed both to the layer and to the WMS fallback, so the two use the same extent.
     */
    private val grid: CoordinateSystem = CoordinateSystem(25833, extent)

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below extent and
     * grid. The layer starts with isReady false.
     */
    init {
        projection = grid
        zoomOffsetValue = -4
        isReady = false
    }

    override fun getTileSources(ctx: Context): List<MapLayerList.LayerListEntry> =
            listOf(MapLayerList.LayerListEntry(getCacheSpec(ctx), "https://wms.geonorge.no"))

    override var bounds: BoundingBox? = BoundingBox.worldBounds()
        protected set

    override fun createFallbackDelegate(): TileCacheSettings {
        val wmsConfig = WmsConfig(WmsVersion.V1_1_1,
                "https://wms.geonorge.no/skwms1/wms.historiskekart",
                25833,
                "amt1",
                "image/png")
        wmsConfig.projection = grid
        return TileCacheSettings(wmsConfig)
    }

    /**
     * Ignores ctx and returns a spec for LayerType.DEFAULT, not HISTORICAL.
     */
    override fun getCacheSpec(ctx: Context) = TiledMapLayer.CacheSpec(LayerType.DEFAULT)
}
