package wms

import projection.Projection
import com.miberen.mapapp.ProjectionRegistry

/**
 * Hold WMS related data.
 */
class WmsConfig(val wmsVersion: WmsVersion,
                val getMapUrl: String,
                val crs: Int,
                layersParam: String?,
                val imgFormat: String,
                val customParams: String? = "") {

    /**
     * A list with layer names (comma separated)
     */
    val layers: String = layersParam?.replace(" ", "%20") ?: ""

    /**
     * The stylesheet(s) to be be used by the server to render an image for a map request.
     */
    var styles: String? = null

    /**
     * Set to true to make transparent backgrounds in your tiles.
     */
    var transparent: Boolean = false

    /**
     * array holding the list of request parameters in the order they should appear
     */
    var params = TileCacheSettings.defaultParams()

    /**
     * Defines the axis order of the requested BBOX
     */
    var axisOrder = AxisOrder.XY

    /**
     * Holds additional parameters to be appended to the request string.
     */
    var extraParams: String? = null
        set(value) {
            // A leading '&' is added unless already present, so the value can be appended straight
            // after other parameters; null stays null, and an empty string becomes "&".
            field = if (value != null && !value.startsWith("&")) {
                "&$value"
            } else value
        }

    /**
     * The requested tile size
     */
    var tileSize = 256

    /**
     * An optional map tile projection, required for a CRS other than 3857.
     */
    var projection: Projection? = null

    /**
     * Validate current settings. Throws IllegalArgumentException if there's a problem.
     */
    fun validate() {
        if (getMapUrl.isBlank()) {
            throw IllegalArgumentException("service base must not be blank !!")
        }
        if (imgFormat.isBlank()) {
            throw IllegalArgumentException("image format must be given !!")
        }
        // Without a projection only web mercator codes or the literal code 432623857 pass; any
        // other crs throws here.
        if (projection == null && !ProjectionRegistry.isWebMercatorCode(crs) && (crs != 432623857)) {
            throw IllegalArgumentException("For CRS != 3857 a map tile projection must be given !!")
        }
    }

    companion object WmsConfigFactory {
        fun create(
                wmsVersionString: String,
                getMapUrl: String,
                crs: Int,
                layers: String?,
                imgFormat: String,
                customParams: String?): WmsConfig {
            val wmsVersion: WmsVersion
            // Only the exact string "1.3.0" selects 1.3.0; anything else, such as "1.3" or blank,
            // falls back to 1.1.1.
            wmsVersion = if ("1.3.0" == wmsVersionString) {
                WmsVersion.V1_3_0
            } else {
                WmsVersion.V1_1_1
            }
            return WmsConfig(wmsVersion, getMapUrl, crs, layers, imgFormat, customParams)
        }
    }
}
