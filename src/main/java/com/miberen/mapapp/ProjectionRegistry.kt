package com.miberen.mapapp

import android.content.Context
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import org.osgeo.proj4j.proj.LongLatProjection

/**
 * The reference systems the app knows, by SRID (EPSG codes, read by proj4j).
 */
class ProjectionRegistry private constructor() {

    /**
     * True for the reference systems of latitude and longitude (4326 and the other geographic
     * ones), which the lat/lon formats of [CoordFormatFactory] show.
     */
    fun supports(srid: Int): Boolean = srid == 4326 || crs(srid)?.projection is LongLatProjection

    private val crsBySrid = HashMap<Int, CoordinateReferenceSystem?>()

    /** The EPSG coordinate reference system [srid] (proj4j), null when unknown. */
    private fun crs(srid: Int): CoordinateReferenceSystem? = synchronized(crsBySrid) {
        crsBySrid.getOrPut(srid) { try { CRSFactory().createFromName("EPSG:$srid") } catch (e: Exception) { null } }
    }

    fun nameFor(srid: Int): String? = crs(srid)?.projection?.name

    fun codeFor(srid: Int): String? = crs(srid)?.let { "EPSG:$srid" }

    fun descriptionFor(srid: Int): String? = crs(srid)?.datum?.name

    fun labelFor(ctx: Context, srid: Int): String? = codeFor(srid)

    /**
     * Converts the WGS84 position [lon], [lat] into the coordinates of [srid]: x into out[0], y into
     * out[1]. With [wrap] the longitude is wrapped into -180..180, with [clamp] the latitude is
     * limited to ±90 first.
     */
    fun transformToBuffer(srid: Int, lon: Double, lat: Double, out: DoubleArray, wrap: Boolean = false, clamp: Boolean = false) {
        val target = crs(srid) ?: throw IllegalArgumentException("EPSG:$srid")
        val source = CRSFactory().createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees")
        val x = if (wrap) (lon + 540.0) % 360.0 - 180.0 else lon
        val y = if (clamp) lat.coerceIn(-90.0, 90.0) else lat
        val p = CoordinateTransformFactory().createTransform(source, target).transform(ProjCoordinate(x, y), ProjCoordinate())
        out[0] = p.x
        out[1] = p.y
    }

    companion object {
        fun createDefault() = ProjectionRegistry()

        private val shared by lazy { createDefault() }

        /** The registry shared by the coordinate formats. */
        fun getInstance(): ProjectionRegistry = shared

        /** 3857 and its older names 900913 and 3785. */
        fun isWebMercatorCode(srid: Int): Boolean = srid == 3857 || srid == 900913 || srid == 3785
    }
}
