/*
 * Supplies lake-depth tiles from a WMS 1.1.1 service as transparent PNG in EPSG:3857, asking for
 * three layers in one request through a comma-separated list. The settings are built once in init
 * and handed out by createTileSource.
 */
package com.miberen.mapapp.overlays

import types.LayerType

import layers.WmsTileLayerBase

import wms.TileCacheSettings
import wms.WmsConfig
import wms.WmsVersion

/**
 * Overlays showing the Norwegian NVE Lake Depths Layer.
 *
 */
class NVELakeDepthsOverlays : WmsTileLayerBase(LayerType.LAKE_DEPTHS, "no_lake_depts", ".png", 20) {

    private val wmsProvider: TileCacheSettings

    init {
        // Set to 12 here although 20 is passed to the base constructor.
        maxZoomLevel = 12

        wmsProvider = TileCacheSettings(
            WmsConfig(
                WmsVersion.V1_1_1,
                "https://gis3.nve.no/map/services/Innsjodatabase2/MapServer/WMSServer?",
                3857,
                "DybdePunkt,DybdeKurve,Dybdekart",
                "image/png"
            ).apply {
                transparent = true
            }
        )
    }

    /**
     * Returns the same instance on every call instead of building a new one.
     */
    override fun createTileSource(): TileCacheSettings {
        return wmsProvider
    }
}
