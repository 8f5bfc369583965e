/*
 * Supplies night-time Earth imagery tiles from a WMS service; refreshSource builds a WMS-backed
 * TileCacheSettings from the helper's base URL, and getTileUrl delegates to it, returning null
 * until a refresh has found a base URL.
 */
package com.miberen.mapapp

import res.ExportStrings
import wms.TileCacheSettings
import wms.WmsVersion
import wms.WmsConfig

/**
 * Earth at night imagery, loaded from a WMS service.
 */
class AtlEarthAtNightTileCacheInfo : AtlTileCacheInfo(
    ExportStrings.layer_earth_at_night, "EarthAtNight", ".jpg", 8, true, "atlean"
) {

    private var version: String? = "08796f46-39a1-4732-948d-55a3898f40a2"

    override fun setAttribution(attribution: String?) {
        version = attribution
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? = tileSource?.getTileUrl(tx, ty, zoomLevel)

    override fun getAttributionText() = version

    override fun refreshSource() {
        val baseUrl = urlHelper.baseUrl
        if (baseUrl != null) {
            // Projection 900913, the layer name and JPEG format are fixed; a null base URL leaves
            // any earlier source in place.
            tileSource = TileCacheSettings(WmsConfig(WmsVersion.V1_1_1, baseUrl, 900913, "earth_at_night_v2", "image/jpeg"))
        }
    }

}
