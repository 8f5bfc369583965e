package projection

import geo.BoundingBox2
import geo.MgrsPoint
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/**
 * Spherical Web Mercator (EPSG:3857), the projection of the usual web map tiles.
 */
class DefaultSampler : Projection() {
    override fun getSrid() = 3857

    override fun getBounds() = BOUNDS

    override fun lonLatToProjected(lon: Double, lat: Double, out: MgrsPoint): MgrsPoint {
        val la = lat.coerceIn(-MAX_LAT, MAX_LAT) * PI / 180
        out.set(RADIUS * lon * PI / 180, RADIUS * ln(tan(PI / 4 + la / 2)))
        return out
    }

    override fun projectedToLonLat(x: Double, y: Double, out: MgrsPoint, wrap: Boolean): MgrsPoint {
        var lon = x / RADIUS * 180 / PI
        if (wrap) lon = (lon + 540.0) % 360.0 - 180.0
        out.set(lon, (2 * atan(exp(y / RADIUS)) - PI / 2) * 180 / PI)
        return out
    }

    override fun getMetersPerPixel(lon: Double, lat: Double, zoom: Int, scale: Float, tileSize: Int): Double =
        super.getMetersPerPixel(lon, lat, zoom, scale, tileSize) * cos(lat * PI / 180)

    companion object {
        private const val RADIUS = 6378137.0
        private const val MAX_LAT = 85.05112878
        private const val EXTENT = PI * RADIUS
        private val BOUNDS = BoundingBox2(-EXTENT, -EXTENT, EXTENT, EXTENT, 3857)
    }
}
