package app.export

import model.Waypoint
import R.GeoUtils
import R.Iso8601Utils
import R.XmlWriter
import com.miberen.mapapp.WaypointIconProvider
import android.content.Context
import java.io.File
import java.io.FileWriter

class GpxWaypointWriter(creator: String) : RouteWriter() {

    private val header = GpxHeaders(creator)

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, s1: String?) : File {

        val iconProvider = WaypointIconProvider(ctx)

        FileWriter(outFile).use { writer ->
            writer.write(header.buildGpx11(s1 ?: outFile.name))

            // Built once outside the loop and paired by index with the lat/lon values of each
            // waypoint.
            val names = "lat,lon".split(",").toTypedArray()
            items.forEach { wp ->

                val loc = wp.location
                val values = arrayOf(GeoUtils.formatPrecise(loc.latitude), GeoUtils.formatPrecise(loc.longitude))

                writer.write(XmlWriter.instance.openTagWithAttributes("wpt", names, values))
                writer.write(XmlWriter.instance.element("name", XmlWriter.instance.escape(wp.name)))

                wp.description?.let { writer.write(XmlWriter.instance.element("desc", XmlWriter.instance.escape(it))) }

                // A time of -1 means the waypoint has no time, so the element is left out.
                if (wp.time != -1L)
                    writer.write(XmlWriter.instance.element("time", XmlWriter.instance.escape(Iso8601Utils.format(wp.time))))

                if (wp.hasElevation())
                    writer.write(XmlWriter.instance.element("ele", GeoUtils.formatCoarse(wp.elevation)))

                // sym is written only when the icon resolves and its spec has a symbol name;
                // otherwise the waypoint has no sym.
                iconProvider.iconFor(wp.iconKey)?.let { iWpIcon ->
                    WaypointIconProvider.IconSpec.fromId(iWpIcon.specId())?.symbol()?.let { symName ->
                        writer.write(XmlWriter.instance.element("sym", XmlWriter.instance.escape(symName)))
                    }
                }

                writer.write(XmlWriter.instance.closeTag("wpt"))
                writer.write("\n")
            }

            // Closes the gpx element that buildGpx11 left open.
            writer.write(XmlWriter.instance.closeTag("gpx"))
        }

        return outFile
    }
}
