package proj

import geo.BoundingBox2
import geo.MgrsPoint
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import projection.Projection

/**
 * The tile grid of a projected coordinate system (EPSG code [srid]) over [extent]; positions are
 * converted with proj4j.
 */
class CoordinateSystem(private val srid: Int, private val extent: BoundingBox2) : Projection() {
    private val toCrs: org.osgeo.proj4j.CoordinateTransform
    private val fromCrs: org.osgeo.proj4j.CoordinateTransform

    init {
        val factory = CRSFactory()
        val wgs84 = factory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees")
        val crs = factory.createFromName("EPSG:$srid")
        toCrs = CoordinateTransformFactory().createTransform(wgs84, crs)
        fromCrs = CoordinateTransformFactory().createTransform(crs, wgs84)
    }

    override fun getSrid() = srid

    override fun getBounds() = extent

    override fun lonLatToProjected(lon: Double, lat: Double, out: MgrsPoint): MgrsPoint {
        val p = toCrs.transform(ProjCoordinate(lon, lat), ProjCoordinate())
        out.set(p.x, p.y)
        return out
    }

    override fun projectedToLonLat(x: Double, y: Double, out: MgrsPoint, wrap: Boolean): MgrsPoint {
        val p = fromCrs.transform(ProjCoordinate(x, y), ProjCoordinate())
        out.set(if (wrap) (p.x + 540.0) % 360.0 - 180.0 else p.x, p.y)
        return out
    }
}
