package com.miberen.mapapp

import tilesource.TemplateTileSource

/**
 * Builds tile sources from a URL scheme and a base URL.
 */
object TileSources {

    /** The "osm" scheme is base/z/x/y; it is the one the layers ask for. */
    fun createTileSource(scheme: String, baseUrl: String): TileSource? = when (scheme) {
        "osm" -> TemplateTileSource(baseUrl, "")
        else -> null
    }
}
