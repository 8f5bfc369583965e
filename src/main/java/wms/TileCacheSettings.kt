package wms

import R.Downloader
import com.miberen.mapapp.TileSource
import geo.MgrsPoint
import projection.DefaultSampler
import java.util.Locale

/**
 * The tiles of a WMS layer ([config]): each tile is a GetMap request for the tile's box in the
 * tile grid of [WmsConfig.projection] (web mercator when none is set).
 */
open class TileCacheSettings(protected val config: WmsConfig) : TileSource {

    private val grid = config.projection ?: DefaultSampler()

    override fun getTileUrl(x: Long, y: Long, z: Int): String? = tileUrl(x, y, z, config.tileSize, config.tileSize)

    /**
     * The GetMap URL of tile [x], [y] at zoom [z] as an image of [width] x [height] pixels.
     */
    fun tileUrl(x: Long, y: Long, z: Int, width: Int, height: Int): String {
        val ts = config.tileSize
        val min = grid.pixelToProjected(x * ts.toDouble(), (y + 1) * ts.toDouble(), z, ts, MgrsPoint())
        val max = grid.pixelToProjected((x + 1) * ts.toDouble(), y * ts.toDouble(), z, ts, MgrsPoint())
        val box = if (config.axisOrder == AxisOrder.YX) listOf(min.y, min.x, max.y, max.x) else listOf(min.x, min.y, max.x, max.y)
        val sb = StringBuilder(config.getMapUrl)
        for (p in config.params) {
            Downloader.appendParamDelimiter(sb)
            sb.append(p.key(config.wmsVersion)).append('=').append(p.value(config))
        }
        Downloader.appendParamDelimiter(sb)
        sb.append("BBOX=").append(box.joinToString(",") { String.format(Locale.ROOT, "%.6f", it) })
        sb.append("&WIDTH=").append(width).append("&HEIGHT=").append(height)
        config.extraParams?.let { sb.append(it) }
        return sb.toString()
    }

    override fun getMaxZoom(): Int = 20

    override fun getTileSize(zoomlevel: Int): Int = config.tileSize

    override fun getName(): String = config.layers

    override fun getTileCount(zoomlevel: Int): Int = 1 shl zoomlevel

    override fun getAttribution(): String? = null

    override fun getCopyright(): String? = null

    companion object {
        /** The parameters of a GetMap request, in the order they are sent. */
        fun defaultParams(): Array<WmsParam> = arrayOf(
            WmsParam.Service, WmsParam.Request, WmsParam.Version, WmsParam.Layers, WmsParam.Styles,
            WmsParam.SRS, WmsParam.Format, WmsParam.Transparent
        )
    }
}
