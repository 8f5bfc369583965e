/*
 * Formats numbers and strings for WMS requests. Instances turn coordinate arrays and projected
 * bounding boxes into comma-joined BBOX text with a fixed US-locale number format, and the axis
 * order decides whether x or y comes first. The companion holds helpers that keep no state. They
 * build a GetCapabilities URL, map a CRS string to an EPSG code and choose a service title. They
 * also map image MIME types to file extensions and join, split or shorten layer and URL strings.
 */
package wms

import geo.BoundingBox
import geo.BoundingBox2
import R.Downloader
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class WmsUrls {

    /**
     * Joins a list of coordinates together to a comma separated string (thus joinCoords).
     */
    fun joinCoords(coords: DoubleArray, delimiter: String = ","): String {
        val sb = StringBuilder()

        // The delimiter goes only between values, so [1.5, 2.0, -3.25] gives "1.5,2,-3.25", and an
        // empty array gives an empty string.
        for (i in coords.indices) {
            val coord = coords[i]

            sb.append(coordFormat.format(coord))
            if (i < coords.size - 1) {
                sb.append(delimiter)
            }
        }

        return sb.toString()
    }

    /**
     * Formats a BoundingBox2 instance for use within a WMS-URL
     *
     * @param projBBox the bounding box in a projected coordinate system
     * @param axisOrder which axis order to take: "xy" is lon,lat
     */
    fun formatBBox(projBBox: BoundingBox2, axisOrder: AxisOrder): String {
        // With minX 10, minY 50, maxX 11 and maxY 51, YX gives "50,10,51,11" and every other order
        // gives "10,50,11,51".
        return when(axisOrder) {
            AxisOrder.YX -> joinCoords(doubleArrayOf(projBBox.minY, projBBox.minX, projBBox.maxY, projBBox.maxX))
            else -> joinCoords(doubleArrayOf(projBBox.minX, projBBox.minY, projBBox.maxX, projBBox.maxY))
        }
    }

    private val projectionHelper = BoundingBox()

    /**
     * Allows up to nine fraction digits, with no forced decimals and no grouping. The decimal
     * separator is a dot whatever the default locale, so a formatted number contains no comma to
     * clash with the delimiter.
     */
    private val coordFormat = DecimalFormat("##.#########", DecimalFormatSymbols(Locale.US))

    companion object WmsUrlsHelper {

        /**
         * Builds a proper request url for GetCapabilities.
         *
         * @return the string of the URL
         */
        fun buildCapabilitiesUrl(baseUrl: String, version: String?): String {
            // The lowercased, trimmed copy is used only for the checks, and the URL keeps the
            // caller's text. A parameter already present in any letter case is therefore not added
            // again.
            val baseLC = baseUrl.lowercase(Locale.ROOT).trim()
            val sb = StringBuilder()
            if (!baseLC.startsWith("http://") && !baseLC.startsWith("https://")) sb.append("http://").append(baseUrl) else sb.append(baseUrl)
            if (!baseLC.contains("service=wms".lowercase(Locale.ROOT))) {
                Downloader.appendParamDelimiter(sb)
                sb.append("SERVICE=WMS")
            }
            if (!baseLC.contains("request=GetCapabilities".lowercase(Locale.ROOT))) {
                Downloader.appendParamDelimiter(sb)
                sb.append("REQUEST=GetCapabilities")
            }
            if (!baseLC.contains("version=")) {
                Downloader.appendParamDelimiter(sb)
                // Without a version argument the request asks for version 1.1.1.
                sb.append("VERSION=").append(version ?: "1.1.1")
            }
            return sb.toString()
        }


        /**
         * @param wmsCRSTypeString
         * @return -1 if unknown
         */
        fun parseCrsCode(wmsCRSTypeString: String): Int {
            val crsLC = wmsCRSTypeString.trim().lowercase(Locale.ROOT)
            // Known codes are matched by substring first, so a URN ending in 3857 also yields
            // 3857. Other strings are parsed after the epsg: prefix, so "EPSG:31467" gives 31467,
            // while "EPSG:abc" or "CRS:84" gives -1.
            return when {
                crsLC.contains("3857") -> 3857
                crsLC.contains("4326") -> 4326
                crsLC.contains("900913") -> 900913
                else -> {
                    if (crsLC.contains("epsg:")) {
                        val srsCode = crsLC.substring(5, crsLC.length)
                        try {
                            val crsCode = srsCode.toInt()
                            crsCode
                        } catch (nfe: NumberFormatException) {
                            -1
                        }

                    } else {
                        -1
                    }
                }
            }
        }

        /**
         * Extract the title of the given service, else the service url without its query part.
         */
        fun getServiceTitle(capsInfo: ServiceCapabilities): String? {
            val info = capsInfo.capability
            // A blank title counts as missing. The fallback is the capabilities URL without its
            // query, or null when that URL is absent.
            if (info != null && !info.title.isNullOrBlank()) {
                return info.title
            }
            return capsInfo.capsUrl?.let { stripQuery(it) }
        }

        fun mimeToExtension(mimeType: String?): String? {
            if (mimeType == null) return null

            val mimeLC = mimeType.trim().lowercase(Locale.ROOT)
            // PNG is checked first, so "image/png8" gives .png and "image/jpeg" gives .jpg.
            // Anything else, such as GIF, gives null.
            if (mimeLC.contains("png")) return ".png"
            return if (mimeLC.contains("jpg") || mimeLC.contains("jpeg")) ".jpg" else null
        }

        /**
         * Joins layer names with ','
         */
        fun joinLayerNames(layers: List<ServiceCapabilities.Capability.Layer>): String {
            val sb = StringBuilder()
            val size = layers.size
            for ((i, layer) in layers.withIndex()) {
                val name = layer.name
                // Layers without a name are skipped, and a comma is added only once some text
                // exists. For example, " a ", null and "b" join to "a,b".
                if (name != null) {
                    if (sb.isNotEmpty()) {
                        sb.append(",")
                    }
                    sb.append(name.trim())
                }
            }
            return sb.toString()
        }

        /**
         * Splits a list of layers
         */
        fun splitLayers(layers: String): Array<String> {
            // Parts are not trimmed, and an empty string yields an array holding one empty string.
            return layers.split(",").toTypedArray()
        }

        /**
         * strip the query part from the given url
         */
        fun stripQuery(serviceUrl: String): String {
            // Cuts at the first question mark. A URL without one is returned unchanged.
            val qmIdx = serviceUrl.indexOf('?')
            return if (qmIdx != -1) {
                serviceUrl.substring(0, qmIdx)
            } else serviceUrl
        }

    }
}
