package app.map.layers

import android.content.Context
import com.miberen.mapapp.CachedTileLayer
import com.miberen.mapapp.MapLayerList
import com.miberen.mapapp.TileSource
import types.FriluftsruterCategory
import wms.TileCacheSettings
import wms.WmsConfig
import wms.WmsVersion

/**
 * An overlay of the Friluftsruter WMS (recreational routes of Norway): the layer server's
 * definition of [atlId] when it has one, else the WMS layers [wmsLayers] as transparent PNG in
 * web mercator. [datasetId] names the routes' dataset in the Geonorge catalogue, linked from the
 * layer's credits.
 */
abstract class WmsFriluftsLayer(
    layerType: Int,
    cacheName: String,
    atlId: String,
    private val wmsLayers: String,
    val category: FriluftsruterCategory
) : CachedTileLayer(layerType, cacheName, ".png", 18, atlId) {

    open var datasetId: String = ""

    init {
        isOverlay = true
    }

    override fun createFallbackDelegate(): TileSource =
        TileCacheSettings(WmsConfig(WmsVersion.V1_1_1, WMS_URL, 3857, wmsLayers, "image/png").apply { transparent = true })

    override fun getTileSources(ctx: Context) =
        listOf(MapLayerList.AboutLink(null, "https://kartkatalog.geonorge.no/metadata/$datasetId"))

    companion object {
        const val WMS_URL = "https://wms.geonorge.no/skwms1/wms.friluftsruter2?"
    }
}
