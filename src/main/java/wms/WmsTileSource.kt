/*
 * Builds WMS GetMap tile URLs where the layer can change with the zoom level. Both factory
 * functions fill a zoom-to-layer map and record the zoom range. fromCapabilities builds that map
 * by converting each capabilities layer's scale denominator range into zoom levels, while
 * fromZoomMap takes a map it is given. Both then replace the config's parameter list with a fixed
 * set. getTileUrl uses the per-zoom builder whenever that map has entries, and otherwise the
 * inherited default builder.
 */
package wms

import R.AppLog
import wmts.ScaleConverter
import kotlin.math.max
import kotlin.math.min

/**
 * WMS-specific [TileCacheSettings] implementation class.
 */
class WmsTileSource(config: WmsConfig) : TileCacheSettings(config) {

    override val serviceType = "wms"

    override var layerName: String? = null

    private var zoomLayers: Map<Int, String> = HashMap()

    private var maxZoom = -1

    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        // An empty map, which is what the primary constructor leaves, selects the default URL
        // builder. tileSize is passed as both width and height, so tiles are square.
        return if (zoomLayers.isNotEmpty()) {
            buildTileUrl(tileX, tileY, zoomLevel, config().tileSize, config().tileSize)
        } else {
            buildDefaultUrl(tileX, tileY, zoomLevel, config().tileSize, config().tileSize)
        }
    }

    private fun buildTileUrl(tileX: Long, tileY: Long, zoomLevel: Int, tileW: Int, tileH: Int): String? {
        val layers = zoomLayers[zoomLevel]
        // A zoom outside every mapped range yields null instead of a URL. For example, with
        // entries only for 5 and 6, zoom 7 logs a warning and returns null.
        if (layers == null) {
            AppLog.warn("No layer found for zoom level $zoomLevel")
            return null
        }
        // The tile parameters are filled for this x, y and zoom before the URL text is assembled
        // from the base, this zoom's layers and the other parameters.
        tileParams().fill(tileX, tileY, zoomLevel, tileCrsName(), formatName(), config().tileSize)

        val sb = StringBuilder(baseUrl())
        sb.append("&LAYERS=").append(layers)
        appendParams(sb, formatName())
        appendSize(sb, tileW, tileH)

        return sb.toString()
    }

    /**
     * Sorts layers by ascending MinScaleDenominator, so fromCapabilities visits them starting with
     * the smallest minimum scale denominator.
     */
    private class ScaleComparator : Comparator<ServiceCapabilities.Capability.Layer> {
        override fun compare(o1: ServiceCapabilities.Capability.Layer, o2: ServiceCapabilities.Capability.Layer): Int {
            val minScale1 = o1.getDouble("MinScaleDenominator")
            val minScale2 = o2.getDouble("MinScaleDenominator")
            // Layers are ordered by ascending min scale, e.g. 1000.4 before 1000.9.
            return minScale1.compareTo(minScale2)
        }
    }

    companion object TileSourceFactory {

        /**
         * Fixed parameter list that both factories assign to the config's params, replacing
         * whatever list the config held before.
         */
        private val requiredParams = arrayOf(
                WmsParam.Service,
                WmsParam.Request,
                WmsParam.Version,
                WmsParam.SRS,
                WmsParam.Styles,
                WmsParam.Exceptions,
                WmsParam.Format,
                WmsParam.Transparent)

        /**
         * Create a [WmsTileSource] from an existing [ServiceCapabilities] instance.
         */
        fun fromCapabilities(caps: ServiceCapabilities?, epsgCode: Int, imgFormat: String): WmsTileSource {
            val capInfo = caps?.capability()
            // Throws IllegalArgumentException when the capabilities, the capability, the root
            // layer or its child list is missing, or when that list is empty.
            if (capInfo?.rootLayer()?.childLayers() == null || (capInfo.rootLayer()!!.childLayers()!!.isEmpty())) {
                throw IllegalArgumentException("WMSCapabilitiesInfo is null or insufficient")
            }

            val zoomLayers = HashMap<Int, String>()
            var minZoom = Int.MAX_VALUE
            var maxZoom = Int.MIN_VALUE

            val srsString = capInfo.onlineResource()!!
            // Only children carrying both scale denominators take part. If none does, the zoom map
            // stays empty, minZoom stays Int.MAX_VALUE and maxZoom stays Int.MIN_VALUE.
            val compactLayers = capInfo.rootLayer()!!.childLayers()!!.filter {
                it.hasAttr("MinScaleDenominator") && it.hasAttr("MaxScaleDenominator")
            }.sortedWith(ScaleComparator())
            for (l in compactLayers) {
                val minDenominator = l.getDouble("MinScaleDenominator")
                val maxDenominator = l.getDouble("MaxScaleDenominator")
                // The larger denominator gives the lower zoom bound and the smaller one gives the
                // upper bound.
                val minZ = ScaleConverter.scaleToZoomLevel(maxDenominator)
                val maxZ = ScaleConverter.scaleToZoomLevel(minDenominator)

                minZoom = min(minZ, minZoom)
                maxZoom = max(maxZ, maxZoom)

                for (z in minZ..maxZ) {
                    // The first layer to claim a zoom keeps it. Because layers are sorted by
                    // minimum scale, a zoom where ranges overlap goes to the layer with the
                    // smaller MinScaleDenominator.
                    if (!zoomLayers.containsKey(z)) {
                        zoomLayers[z] = l.name()!!
                    }
                }
            }

            // The config is always WMS 1.3.0 with no layer string, since layers come per zoom from
            // the map. The capability's online resource becomes the request base.
            val wmsConfig = WmsConfig(WmsVersion.V1_3_0, srsString, epsgCode, null, imgFormat, "")
            wmsConfig.params = requiredParams

            return WmsTileSource(wmsConfig).apply {
                this.zoomLayers = zoomLayers
                setMinZoom(minZoom)
                this.maxZoom = maxZoom
            }
        }

        /**
         * Create a [WmsTileSource] from a given zoom range.
         */
        fun fromZoomMap(config: WmsConfig, zooms2layers: Map<Int, String>): WmsTileSource {
            var minZoom = Int.MAX_VALUE
            var maxZoom = Int.MIN_VALUE

            // The zoom range spans the smallest and largest keys, so keys 3, 5 and 7 give 3 to 7.
            // An empty map leaves Int.MAX_VALUE and Int.MIN_VALUE.
            for ((k, _) in zooms2layers) {
                minZoom = min(k, minZoom)
                maxZoom = max(k, maxZoom)
            }

            // This changes the caller's config object, which the new source then shares.
            config.params = requiredParams
            return WmsTileSource(config).apply {
                this.zoomLayers = zooms2layers
                setMinZoom(minZoom)
                this.maxZoom = maxZoom
            }
        }

    }

}
