/*
 * Supplies place-name tiles for built-up areas from the same WMS 1.1.1 service as
 * NauticalPlacenamesOverlay, but requests the "bebyggelse" layer as transparent PNG in EPSG:3857.
 * The settings are built once in init.
 */
package com.miberen.mapapp.overlays

import types.LayerType

import app.map.layers.PngTileLayerBase

import wms.TileCacheSettings
import wms.WmsConfig
import wms.WmsVersion

/**
 * Overlays showing the Norwegian Place Names (Stedsnavn).
 *
 */
class PlacenamesOverlay : PngTileLayerBase(LayerType.PLACENAMES, "no_placenames", 18) {

    private val wmsProvider: TileCacheSettings

    init {
        wmsProvider = TileCacheSettings(
            WmsConfig(
                WmsVersion.V1_1_1,
                "https://wms.geonorge.no/skwms1/wms.ssr2?",
                3857,
                "bebyggelse",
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
