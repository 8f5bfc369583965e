/*
 * Writes one KML document with shared styles and a schema, then every waypoint, route and track
 * from a mixed list, in that order, each as a Placemark. Waypoints reuse
 * KmlWaypointWriter.writePlacemark, and routes become LineStrings. Tracks become gx:Track elements
 * inside a gx:MultiTrack, with per-point accuracy and speed carried as arrays typed by the schema
 * declared at the top. The two DecimalFormat fields belong to the instance and are reused for
 * every track point.
 */
package app.export

import model.RouteBundle
import model.Track
import model.Waypoint
import R.GeoUtils
import R.Iso8601Utils
import R.TrackUtils
import R.XmlWriter
import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Exports tracks, waypoints and routes as KML content to a File.
 */
class KmlWriter : RouteWriter() {

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale. Accuracy keeps one
     * decimal, so 3.27 is written as 3.3, and a whole value drops the fraction, so 4.0 is written
     * as 4.
     */
    private val accuracyFormat = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))
    /**
     * Speed keeps up to two decimals, so 1.234 becomes 1.23.
     */
    private val speedFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    override fun export(ctx: Context, outFile: File, tracks: List<*>, s1: String?): File {
        BufferedWriter(FileWriter(outFile)).use { writer ->
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            writer.write("\n")
            writer.write(
                XmlWriter.openTagWithAttributes(
                    "kml",
                    KmlFragments.xmlnsNames,
                    KmlFragments.xmlnsValues
                )
            )

            writer.write(XmlWriter.openTagLine("Document"))
            writer.write(XmlWriter.element("open", "1"))
            writer.write(XmlWriter.element("visibility", "1"))

            writer.write(KmlFragments.lineStyle())
            writer.write(KmlFragments.greenCircleStyle("sh_grn-circle"))
            writer.write(KmlFragments.redCircleStyle("sh_red-circle"))

            // The schema declares the accuracy and speed arrays. Its id and field names must match
            // the schemaUrl and SimpleArrayData names written for each track below.
            writer.write(XmlWriter.openTagWithAttribute("Schema", "id", "schema"))
            writer.write(KmlFragments.simpleArrayField("accuracy", "float", "Accuracy"))
            writer.write(KmlFragments.simpleArrayField("speed", "float", "Speed"))
            writer.write(XmlWriter.closeTag("Schema"))

            // A new KmlWaypointWriter is made for each waypoint, and its placemark is written
            // straight into this document's open writer.
            tracks.filterIsInstance<Waypoint>().forEach { KmlWaypointWriter(ctx).writePlacemark(writer, it) }

            for (route in tracks.filterIsInstance<RouteBundle>()) {
                writer.write(XmlWriter.openTagLine("Placemark"))
                writer.write(XmlWriter.element("name", XmlWriter.escape(route.routeInfo.name)))
                route.routeInfo.description?.let { writer.write(XmlWriter.element("description", XmlWriter.escape(it))) }
                writer.write(XmlWriter.element("styleUrl", "#track"))
                writer.write(XmlWriter.openTagLine("LineString"))
                // Route points come from the contour when present, else from the raw points,
                // written as lon,lat,alt triples joined by spaces.
                writer.write(XmlWriter.element("coordinates", (route.contour ?: route.points).joinToString(" ") {
                    GeoUtils.formatPrecise(it.longitude) + "," + GeoUtils.formatPrecise(it.latitude) + "," + GeoUtils.formatCoarse(it.altitude)
                }))
                writer.write(XmlWriter.closeTag("LineString"))
                writer.write(XmlWriter.closeTag("Placemark"))
            }

            for (track in tracks.filterIsInstance<Track>()) {
                val activity = track.activity

                writer.write(XmlWriter.openTagLine("Placemark"))

                // A track without an activity gets a placemark with no name, description or track
                // data. Blank names and descriptions are also left out.
                if (activity != null) {
                    val actName = activity.name
                    if (!actName.isNullOrBlank())
                        writer.write(XmlWriter.element("name", XmlWriter.escape(actName)))

                    val actDesc = activity.description
                    if (!actDesc.isNullOrBlank())
                        writer.write(XmlWriter.element("description", XmlWriter.escape(actDesc)))

                    KmlFragments.writeTrackData(ctx, writer, activity)
                }
                writer.write(XmlWriter.element("styleUrl", "#track"))

                writer.write(XmlWriter.openTag("gx:MultiTrack"))

                writer.write(XmlWriter.element("altitudeMode", "clampToGround"))
                writer.write(XmlWriter.element("gx:interpolate", "1"))

                writer.write(XmlWriter.openTag("gx:Track"))
                writer.write(XmlWriter.element("altitudeMode", "clampToGround"))

                // gx:Track pairs its when and gx:coord lists by position. Both loops therefore
                // walk the same list in the same order and emit one entry per point.
                val trackPoints = TrackUtils.getTrackPoints(track)
                // With no points, the gx:Track holds only its altitudeMode and no ExtendedData.
                if (trackPoints != null) {
                    for (point in trackPoints) {
                        writer.write(XmlWriter.element("when", Iso8601Utils.format(point.time)))
                    }

                    for (point in trackPoints) {
                        // Unlike the comma-separated coordinates of a LineString, gx:coord
                        // separates longitude, latitude and altitude with spaces.
                        val coord =
                            GeoUtils.formatPrecise(point.longitude) + " " + GeoUtils.formatPrecise(
                                point.latitude
                            ) + " " + GeoUtils.formatCoarse(point.altitude)

                        writer.write(
                            XmlWriter.element(
                                "gx:coord",
                                coord
                            )
                        )
                    }

                    // Each SimpleArrayData gets one value per point, in the same order as the
                    // coordinates, so the n-th value belongs to the n-th point.
                    writer.write(XmlWriter.openTag("ExtendedData"))
                    writer.write(
                        XmlWriter.openTagWithAttribute(
                            "SchemaData",
                            "schemaUrl",
                            "#schema"
                        )
                    )

                    writer.write(
                        XmlWriter.openTagWithAttribute(
                            "gx:SimpleArrayData",
                            "name",
                            "accuracy"
                        )
                    )
                    for (tp in trackPoints) {
                        writer.write(
                            XmlWriter.element(
                                "gx:value",
                                accuracyFormat.format(tp.accuracy)
                            )
                        )
                    }

                    writer.write(XmlWriter.closeTag("gx:SimpleArrayData"))
                    writer.write(
                        XmlWriter.openTagWithAttribute(
                            "gx:SimpleArrayData",
                            "name",
                            "speed"
                        )
                    )

                    for (tp in trackPoints) {
                        writer.write(
                            XmlWriter.element(
                                "gx:value",
                                speedFormat.format(tp.speed)
                            )
                        )
                    }

                    writer.write(XmlWriter.closeTag("gx:SimpleArrayData"))
                    writer.write(XmlWriter.closeTag("SchemaData"))
                    writer.write(XmlWriter.closeTag("ExtendedData"))
                }

                // Closing tags are written in reverse of their opening order, and they are written
                // whether or not points were found.
                writer.write(XmlWriter.closeTag("gx:Track"))
                writer.write(XmlWriter.closeTag("gx:MultiTrack"))
                writer.write(XmlWriter.closeTag("Placemark"))
            }

            // Document and kml are closed inside use, before the file is flushed and closed.
            writer.write(XmlWriter.closeTag("Document"))
            writer.write(XmlWriter.closeTag("kml"))
        }

        return outFile
    }
}
