/*
 * Supplies nautical place-name tiles from a WMS 1.1.1 service, requesting the "sjo" layer as
 * transparent PNG in EPSG:3857. PlacenamesOverlay uses the same service with a different layer.
 * The settings are built once in init.
 */
package com.miberen.mapapp.overlays

import types.LayerType

import app.map.layers.PngTileLayerBase

import wms.TileCacheSettings
import wms.WmsConfig
import wms.WmsVersion

/**
 * Overlays showing the Norwegian Nautical Place Names (Stedsnavn).
 *
 */
class NauticalPlacenamesOverlay : PngTileLayerBase(
    LayerType.NAUTICAL_PLACENAMES,
    "no_nautical_placenames",
    18
) {

    private val wmsProvider: TileCacheSettings

    init {
        wmsProvider = TileCacheSettings(
            WmsConfig(
                WmsVersion.V1_1_1,
                "https://wms.geonorge.no/skwms1/wms.ssr2?",
                3857,
                "sjo",
                "image/png"
            ).apply {
                transparent = true
            }
        )
    }

    /**
     * Hands out the instance built in init on every call.
     */
    override fun createTileSource(): TileCacheSettings {
        return wmsProvider
    }

}
