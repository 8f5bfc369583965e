package wmts

import R.Downloader
import com.miberen.mapapp.TileSource

/**
 * The layer [layer] of a WMTS ([capabilities]) in the tile matrix set [tileMatrixSet]; throws
 * IllegalArgumentException when the service has no such layer or set.
 */
class WmtsTileSourceConfig(val capabilities: WmtsCapabilities, tileMatrixSet: String, layer: String) {
    val layer = capabilities.findLayer(layer) ?: throw IllegalArgumentException("no WMTS layer $layer")
    val tileMatrixSet = capabilities.findTileMatrixSet(tileMatrixSet) ?: throw IllegalArgumentException("no tile matrix set $tileMatrixSet")
}

/**
 * The tiles of a WMTS layer: by the layer's REST template when it has one, else by KVP GetTile
 * requests. Tile x is the matrix column, y the row.
 */
class WmtsTileSource(private val config: WmtsTileSourceConfig) : TileSource {

    override fun getTileUrl(x: Long, y: Long, z: Int): String? {
        val matrix = config.tileMatrixSet.matrices[z] ?: return null
        val layer = config.layer
        layer.resourceUrl?.let {
            return it.replace("{TileMatrixSet}", config.tileMatrixSet.identifier).replace("{TileMatrix}", matrix)
                .replace("{Style}", layer.style).replace("{TileRow}", y.toString()).replace("{TileCol}", x.toString())
        }
        val sb = StringBuilder(config.capabilities.getTileUrl ?: return null)
        Downloader.appendParamDelimiter(sb)
        sb.append("SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=").append(layer.identifier).append("&STYLE=").append(layer.style)
            .append("&FORMAT=").append(layer.format).append("&TILEMATRIXSET=").append(config.tileMatrixSet.identifier)
            .append("&TILEMATRIX=").append(matrix).append("&TILEROW=").append(y).append("&TILECOL=").append(x)
        return sb.toString()
    }

    override fun getMaxZoom(): Int = config.tileMatrixSet.matrices.keys.maxOrNull() ?: 0

    override fun getTileSize(zoomlevel: Int): Int = 256

    override fun getName(): String = config.layer.title ?: config.layer.identifier

    override fun getTileCount(zoomlevel: Int): Int = 1 shl zoomlevel

    override fun getAttribution(): String? = null

    override fun getCopyright(): String? = null
}
