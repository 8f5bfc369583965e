package com.miberen.mapapp

import android.content.Context
import android.net.Uri
import model.ListItem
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

    /**
     * The file name of an export of [items]: the item's name for one item ([defaultName] when it
     * has none), else [exportName].
     */
    fun createFileName(format: RouteFormat, defaultName: String, exportName: String, items: List<ListItem>): String =
        fileName(if (items.size == 1) items[0].name?.takeIf { it.isNotBlank() } ?: defaultName else exportName, format)

    /** The format of the file at [uri] by the extension of its name; null when unknown. */
    fun detectFormat(ctx: Context, uri: Uri): RouteFormat? {
        val ext = FileUtils.getExtensionFromName(FileUtils.getFileName(ctx, uri)) ?: return null
        return RouteFormat.entries.firstOrNull { it.extension.equals(ext, true) }
    }
}
