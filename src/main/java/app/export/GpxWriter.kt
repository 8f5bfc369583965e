/*
 * Writes waypoints and routes from a mixed item list into one GPX 1.1 file. It starts with the
 * header from GpxHeaders and ends with the closing gpx tag that the header leaves open. Every
 * waypoint is written before any route, which matches GPX 1.1's element order, and items of any
 * other type are skipped.
 */
package app.export

import model.RouteBundle
import model.Waypoint
import R.GeoUtils
import R.Iso8601Utils
import R.XmlWriter
import com.miberen.mapapp.WaypointIconProvider
import android.content.Context
import java.io.File
import java.io.FileWriter

/**
 * Writes waypoints (wpt) and routes (rte) as GPX 1.1.
 */
class GpxWriter(creator: String) : RouteWriter() {

    private val header = GpxHeaders(creator)

    override fun export(ctx: Context, outFile: File, items: List<*>, s1: String?) : File {

        val iconProvider = WaypointIconProvider(ctx)

        FileWriter(outFile).use { writer ->
            writer.write(header.buildGpx11(s1 ?: outFile.name))

            // Shared by wpt and rtept, whose attributes are both lat and lon.
            val names = "lat,lon".split(",").toTypedArray()
            items.filterIsInstance<Waypoint>().forEach { wp ->

                val loc = wp.toLocation()
                val values = arrayOf(GeoUtils.formatPrecise(loc.latitude), GeoUtils.formatPrecise(loc.longitude))

                writer.write(XmlWriter.openTagWithAttributes("wpt", names, values))
                // The children in GPX 1.1's order: ele, time, name, desc, sym.
                if (wp.hasAltitude())
                    writer.write(XmlWriter.element("ele", GeoUtils.formatCoarse(wp.altitude)))

                // -1 marks a waypoint without a time, so no time element is written for it.
                if (wp.time != -1L)
                    writer.write(XmlWriter.element("time", XmlWriter.escape(Iso8601Utils.format(wp.time))))

                writer.write(XmlWriter.element("name", XmlWriter.escape(wp.name)))

                wp.description?.let { writer.write(XmlWriter.element("desc", XmlWriter.escape(it))) }

                // A sym element is written only when the icon id resolves to an icon and that
                // icon's spec maps to a symbol name; otherwise it is left out.
                iconProvider.getIcon(wp.iconId)?.let { iWpIcon ->
                    WaypointIconProvider.IconSpec.fromId(iWpIcon.id)?.symbol()?.let { symName ->
                        writer.write(XmlWriter.element("sym", XmlWriter.escape(symName)))
                    }
                }

                writer.write(XmlWriter.closeTag("wpt"))
                writer.write("\n")
            }

            items.filterIsInstance<RouteBundle>().forEach { route ->
                writer.write(XmlWriter.openTagLine("rte"))
                writer.write(XmlWriter.element("name", XmlWriter.escape(route.routeInfo.name)))
                // Route points below come from the contour when present, else from the route's raw
                // points.
                route.routeInfo.description?.let { writer.write(XmlWriter.element("desc", XmlWriter.escape(it))) }
                (route.contour ?: route.points).forEach { p ->
                    writer.write(XmlWriter.openTagWithAttributes("rtept", names, arrayOf(GeoUtils.formatPrecise(p.latitude), GeoUtils.formatPrecise(p.longitude))))
                    // Unlike waypoints, route points always get an ele element, whether or not an
                    // altitude is set.
                    writer.write(XmlWriter.element("ele", GeoUtils.formatCoarse(p.altitude)))
                    writer.write(XmlWriter.closeTag("rtept"))
                }
                writer.write(XmlWriter.closeTag("rte"))
            }

            // Written inside use, so the root is closed before the file is.
            writer.write(XmlWriter.closeTag("gpx"))
        }

        return outFile
    }
}
