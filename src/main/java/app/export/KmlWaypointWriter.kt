/*
 * Writes waypoints as KML Placemarks, each holding a name, a description, extra data, a timestamp
 * and a point, inside a Document under a kml root. KmlWriter also calls writePlacemark to put
 * waypoints into its own document. For that reason writePlacemark writes only the Placemark and
 * leaves the surrounding tags to the caller.
 */
package app.export

import model.Waypoint
import R.GeoUtils
import R.Iso8601Utils
import R.XmlWriter
import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Exports waypoints as KML content to a File.
 */
class KmlWaypointWriter(private val context: Context) : RouteWriter() {

    internal fun writePlacemark(writer: BufferedWriter, wp: Waypoint) {
        val location = wp.toLocation()
        writer.write(XmlWriter.openTagLine("Placemark"))
        writer.write(XmlWriter.element("name", XmlWriter.escape(wp.name)))
        // A waypoint with a photo extra gets a description that starts with an HTML image in
        // CDATA, pointing at the photo's file name under files/, followed by the escaped
        // description text.
        if (wp.hasExtra("wp_photo_file")) {
            writer.write(XmlWriter.openTag("description"))
            // The cast throws ClassCastException if the extra is not a File.
            val photoFile = wp.getExtra("wp_photo_file") as File

            writer.write("<![CDATA[<img style=\"max-width:500px;\" src=\"files/" + photoFile.name + "\">]]>\n")
            writer.write(XmlWriter.escape(wp.description) ?: "")
            writer.write(XmlWriter.closeTag("description"))
        } else {
            writer.write(XmlWriter.element("description", XmlWriter.escape(wp.description)))
        }
        KmlFragments.writeWaypointData(context, writer, wp)
        writer.write(XmlWriter.openTagLine("TimeStamp"))
        writer.write(
            XmlWriter.element(
                "when",
                XmlWriter.escape(Iso8601Utils.format(location.time))
            )
        )
        writer.write(XmlWriter.closeTag("TimeStamp"))
        writer.write(XmlWriter.openTagLine("Point"))

        // KML orders coordinates as longitude, latitude, altitude, separated by commas.
        val coordValue = GeoUtils.formatPrecise(location.longitude) + "," + GeoUtils.formatPrecise(
            location.latitude
        ) + "," + GeoUtils.formatCoarse(location.altitude)

        writer.write(XmlWriter.element("coordinates", coordValue))
        writer.write(XmlWriter.closeTag("Point"))
        writer.write(XmlWriter.closeTag("Placemark"))
    }

    override fun export(ctx: Context, outFile: File, items: List<*>, s1: String?): File {
        BufferedWriter(FileWriter(outFile)).use { writer ->
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            writer.write(
                XmlWriter.openTagWithAttribute(
                    "kml", "xmlns",
                    "http://earth.google.com/kml/2.2"
                )
            )
            writer.write(XmlWriter.openTagLine("Document"))
            // Only Waypoint items are exported; anything else in the list is ignored.
            for (wp in items.filterIsInstance<Waypoint>()) {
                writePlacemark(writer, wp)
            }
            writer.append(XmlWriter.closeTag("Document"))
            writer.append(XmlWriter.closeTag("kml"))
        }

        return outFile
    }

}
