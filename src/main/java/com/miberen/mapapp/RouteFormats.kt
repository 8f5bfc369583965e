package com.miberen.mapapp

import R.FileUtils

/**
 * The file formats of exported and imported routes, tracks and shapes.
 */
object RouteFormats {

    enum class RouteFormat(val extension: String, val mimeType: String) {
        GPX("gpx", "application/gpx+xml"),
        KML("kml", "application/vnd.google-earth.kml+xml"),
        KMZ("kmz", "application/vnd.google-earth.kmz"),
        TCX("tcx", "application/vnd.garmin.tcx+xml"),
        GEOJSON("geojson", "application/geo+json")
    }

    /**
     * A file name for [name] in [format]: characters not allowed in file names are replaced and
     * the format's extension is appended unless the name already ends with it.
     */
    fun fileName(name: String, format: RouteFormat): String {
        val safe = FileUtils.sanitizeFileName(name)
        return if (safe.endsWith(".${format.extension}", true)) safe else "$safe.${format.extension}"
    }
}
