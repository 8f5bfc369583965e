/*
 * Defines a transparent overlay whose tiles come from a WMS 1.1.1 service, which is asked for the
 * n5Raster_WMS layer as PNG in EPSG:3857. Tile URLs are built by the TileCacheSettings object
 * created in init, and the layer list holds a single entry built from the cache spec.
 */
package com.miberen.mapapp.overlays

import types.LayerType

import wms.TileCacheSettings
import wms.WmsConfig
import wms.WmsVersion

import android.content.Context

import com.miberen.mapapp.BoundsPresets
import com.miberen.mapapp.MapLayerList
import com.miberen.mapapp.TileOverlayBase
import com.miberen.mapapp.TiledMapLayer

/**
 * Overlays showing the Norwegian cadastre.
 *
 */
class CadastreOverlay : TileOverlayBase(
    "",
    LayerType.CADASTRE,
    "no_cadastre",
    ".png",
    20
) {

    private val wmsProvider: TileCacheSettings

    init {
        isOverlay = true
        // Set to 16 here although 20 is passed to the base constructor.
        maxZoomLevel = 16
        wmsProvider = TileCacheSettings(
            WmsConfig(
                WmsVersion.V1_1_1,
                "https://wms.geonorge.no/skwms1/wms.n5raster2?",
                3857,
                "n5Raster_WMS",
                "image/png"
            ).apply {
                transparent = true
            }
        )
    }

    override var bounds = BoundsPresets.getNormalBounds()

    override fun getTileSources(ctx: Context): List<MapLayerList.LayerListEntry> {
        // Always a single entry built from getCacheSpec.
        return listOf(MapLayerList.LayerListEntry(getCacheSpec(ctx)))
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return wmsProvider.getTileUrl(tx, ty, zoomLevel)
    }

    /**
     * The spec uses LayerType.INFO, not the CADASTRE type given to the base class, and ctx does
     * not affect it.
     */
    override fun getCacheSpec(ctx: Context): TiledMapLayer.CacheSpec {
        return TiledMapLayer.CacheSpec(LayerType.INFO)
    }

}
