package projection

import geo.BoundingBox2
import geo.MgrsPoint
import geo.TileRange
import kotlin.math.floor

/**
 * A map projection with its tile grid: the grid starts at the top-left corner of [getBounds],
 * and at zoom z its longer side is split into 2^z tiles of tileSize pixels. Points in map units,
 * pixels and degrees travel in [MgrsPoint]s (longitude in x, latitude in y).
 */
abstract class Projection {
    abstract fun getSrid(): Int

    /** The projected extent of the grid. */
    abstract fun getBounds(): BoundingBox2

    abstract fun lonLatToProjected(lon: Double, lat: Double, out: MgrsPoint): MgrsPoint

    /** With [wrap] the longitude is brought into -180..180. */
    abstract fun projectedToLonLat(x: Double, y: Double, out: MgrsPoint, wrap: Boolean): MgrsPoint

    /** Map units per pixel at [zoom]. */
    fun resolution(zoom: Int, tileSize: Int): Double =
        maxOf(getBounds().maxX - getBounds().minX, getBounds().maxY - getBounds().minY) / (tileSize.toDouble() * (1L shl zoom))

    fun projectedToPixel(x: Double, y: Double, zoom: Int, tileSize: Int, out: MgrsPoint): MgrsPoint {
        val res = resolution(zoom, tileSize)
        out.set((x - getBounds().minX) / res, (getBounds().maxY - y) / res)
        return out
    }

    fun pixelToProjected(px: Double, py: Double, zoom: Int, tileSize: Int, out: MgrsPoint): MgrsPoint {
        val res = resolution(zoom, tileSize)
        out.set(getBounds().minX + px * res, getBounds().maxY - py * res)
        return out
    }

    fun lonLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, out: MgrsPoint): MgrsPoint {
        lonLatToProjected(lon, lat, out)
        return projectedToPixel(out.x, out.y, zoom, tileSize, out)
    }

    fun pixelToLonLat(px: Double, py: Double, zoom: Int, tileSize: Int, out: MgrsPoint): MgrsPoint {
        pixelToProjected(px, py, zoom, tileSize, out)
        return projectedToLonLat(out.x, out.y, out, true)
    }

    fun pixelToTile(px: Double, py: Double, zoom: Int, tileSize: Int, out: TileRange): TileRange {
        out.x = floor(px / tileSize).toLong()
        out.y = floor(py / tileSize).toLong()
        return out
    }

    /** With [clamp] the tile is kept inside the grid. */
    fun projectedToTile(x: Double, y: Double, zoom: Int, tileSize: Int, out: TileRange, clamp: Boolean): TileRange {
        val px = projectedToPixel(x, y, zoom, tileSize, MgrsPoint())
        pixelToTile(px.x, px.y, zoom, tileSize, out)
        if (clamp) {
            val last = (1L shl zoom) - 1
            out.x = out.x.coerceIn(0, last)
            out.y = out.y.coerceIn(0, last)
        }
        return out
    }

    fun lonLatToTile(lon: Double, lat: Double, zoom: Int, tileSize: Int, out: TileRange, clamp: Boolean): TileRange {
        val p = lonLatToProjected(lon, lat, MgrsPoint())
        return projectedToTile(p.x, p.y, zoom, tileSize, out, clamp)
    }

    /** Ground metres per screen pixel at the given place, for a map drawn [scale] times larger. */
    open fun getMetersPerPixel(lon: Double, lat: Double, zoom: Int, scale: Float, tileSize: Int): Double =
        resolution(zoom, tileSize) / scale
}
