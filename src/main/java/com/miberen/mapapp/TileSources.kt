package com.miberen.mapapp

import org.json.JSONObject
import tilesource.TemplateTileSource
import wmts.WmtsCapabilitiesParser
import wmts.WmtsTileSource
import wmts.WmtsTileSourceConfig
import java.io.File

/**
 * Builds tile sources from a URL scheme and a base URL, or from a layer definition of the layer
 * server.
 */
object TileSources {

    /** The "osm" scheme is base/z/x/y; it is the one the layers ask for. */
    fun createTileSource(scheme: String, baseUrl: String): TileSource? = when (scheme) {
        "osm" -> TemplateTileSource(baseUrl, "")
        else -> null
    }

    /**
     * The source of a layer definition (JSON of the layer server): "wmts" reads the capabilities
     * at its baseUrl and takes its "layers" in its "tileMatrixSet"; other schemes go to
     * [createTileSource]. [tileDir] is the folder of the layer's tiles; these sources keep nothing
     * there.
     */
    fun fromJson(json: JSONObject, tileDir: File): TileSource? {
        val scheme = json.getString("urlScheme")
        val baseUrl = json.getString("baseUrl")
        if (scheme != "wmts") return createTileSource(scheme, baseUrl)
        val caps = WmtsCapabilitiesParser().parse(baseUrl) ?: return null
        return WmtsTileSource(WmtsTileSourceConfig(caps, json.getString("tileMatrixSet"), json.getString("layers")))
    }
}
