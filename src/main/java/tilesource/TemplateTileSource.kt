package tilesource

import com.miberen.mapapp.TileSource

/**
 * A tile source of the XYZ template "base/z/x/y", with [suffix] (an extension or a query part)
 * appended.
 */
class TemplateTileSource(private val baseUrl: String, private val suffix: String) : TileSource {

    override fun getTileUrl(x: Long, y: Long, z: Int): String = "$baseUrl$z/$x/$y$suffix"

    override fun getMaxZoom(): Int = 18

    override fun getTileSize(zoomlevel: Int): Int = 256

    override fun getName(): String = baseUrl

    override fun getTileCount(zoomlevel: Int): Int = 1 shl zoomlevel

    override fun getAttribution(): String? = null

    override fun getCopyright(): String? = null
}
