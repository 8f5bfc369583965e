/*
 * Exports exactly one track as a KML file, in a layout picked by the constructor's mode. `export`
 * checks the items, pulls the track points and hands them to one of two writers. Each writer
 * builds a whole XML document straight to the file, with styles from `KmlFragments` and coordinate
 * text from `GeoUtils`. `writeLineString` emits a plain coordinate list. `writeGxTrack` emits
 * timestamped points and optionally marks the placemark as a tour.
 */
package app.export

import model.TrackPoint as LatLng
import model.ListItem
import model.Track
import R.GeoUtils
import R.Iso8601Utils
import R.TrackUtils
import R.XmlWriter
import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * The mode is fixed for the life of the exporter; any value other than 2 or 4 produces a
 * LineString.
 */
class KmlTrackExporter(private val mode: Int) : RouteWriter() {

    /**
     * Write a line string with all the given point of the track.
     */
    private fun writeLineString(list: List<LatLng>, outFile: File) {
        val bw = BufferedWriter(FileWriter(outFile))
        // `use` closes the writer even when a write throws, so a failure can leave a truncated
        // file behind.
        bw.use {
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            bw.write("\n")
            bw.write(XmlWriter.openTagWithAttribute("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            bw.write(XmlWriter.openTagLine("Document"))
            bw.write(XmlWriter.element("name", XmlWriter.escape(outFile.name)))

            // The default style id is "track", which the placemark's styleUrl "#track" refers to.
            bw.write(KmlFragments.lineStyle())
            bw.write(KmlFragments.greenCircleStyle("sh_grn-circle"))
            bw.write(KmlFragments.redCircleStyle("sh_red-circle"))

            bw.write(XmlWriter.openTagLine("Placemark"))
            bw.write(XmlWriter.element("name", XmlWriter.escape(outFile.name)))
            bw.write(XmlWriter.element("styleUrl", "#track"))
            bw.write(XmlWriter.openTagLine("MultiGeometry"))
            bw.write(XmlWriter.openTagLine("LineString"))
            bw.write(XmlWriter.openTag("coordinates"))

            // Each point is written as "lon,lat,alt" followed by a space. Longitude comes first
            // and whitespace separates the tuples, so the trailing space after the last point is
            // harmless.
            list.forEach {
                bw.write(GeoUtils.formatPrecise(it.longitude))
                bw.write(",")
                bw.write(GeoUtils.formatPrecise(it.latitude))
                bw.write(",")
                bw.write(GeoUtils.formatCoarse(it.altitude))
                bw.write(" ")
            }
            bw.write(XmlWriter.closeTag("coordinates"))
            bw.write(XmlWriter.closeTag("LineString"))
            bw.write(XmlWriter.closeTag("MultiGeometry"))
            bw.write(XmlWriter.closeTag("Placemark"))
            bw.write(XmlWriter.closeTag("Document"))
            bw.write(XmlWriter.closeTag("kml"))
        }
    }

    private fun writeGxTrack(trackName: String, list: List<LatLng>, outFile: File) {
        // mode 4 writes the track as a tour
        val asTour = mode == 4

        val bw = BufferedWriter(FileWriter(outFile))
        bw.use {
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            bw.write("\n")
            // Both the default KML namespace and the gx prefix are declared, because the
            // gx:MultiTrack, gx:Track and gx:coord elements below need it.
            bw.write(
                XmlWriter.openTagWithAttributes(
                    "kml",
                    KmlFragments.xmlnsNames,
                    KmlFragments.xmlnsValues
                )
            )
            bw.write(XmlWriter.openTagLine("Document"))
            bw.write(XmlWriter.element("open", "1"))
            bw.write(XmlWriter.element("visibility", "1"))

            // When `asTour` is true, `lineStyle` also appends the directional track icon style to
            // this same "track" style.
            bw.write(
                KmlFragments.lineStyle(
                    "track",
                    0xcc0000ff.toInt(),
                    5f,
                    asTour
                )
            )

            if (asTour) {
                // Only the tour variant gets a placemark id, "tour"; the plain gx:Track placemark
                // has none.
                bw.write(XmlWriter.openTagWithAttribute("Placemark", "id", "tour"))
            } else {
                bw.write(XmlWriter.openTagLine("Placemark"))
            }

            bw.write(XmlWriter.element("name", XmlWriter.escape(trackName)))
            bw.write(XmlWriter.element("styleUrl", "#track"))
            bw.write(XmlWriter.openTag("gx:MultiTrack"))
            bw.write(XmlWriter.element("altitudeMode", "clampToGround"))
            bw.write(XmlWriter.element("gx:interpolate", "1"))
            bw.write(XmlWriter.openTag("gx:Track"))
            // Every point writes a when element followed by its gx:coord, so the two lists stay
            // equal in length and match by position. Unlike the LineString output, the values
            // inside gx:coord are separated by spaces.
            list.forEach {
                bw.write(XmlWriter.element("when", Iso8601Utils.format(it.time)))
                bw.write(
                    XmlWriter.element(
                        "gx:coord",
                        "${GeoUtils.formatPrecise(it.longitude)} ${GeoUtils.formatPrecise(it.latitude)} ${GeoUtils.formatCoarse(
                            it.altitude
                        )}"
                    )
                )
            }
            bw.write(XmlWriter.closeTag("gx:Track"))

            bw.write(XmlWriter.closeTag("gx:MultiTrack"))

            bw.write(XmlWriter.closeTag("Placemark"))

            bw.write(XmlWriter.closeTag("Document"))
            bw.write(XmlWriter.closeTag("kml"))
        }
    }

    /**
     * Export the single track of the given items as KML to the given file.
     *
     * @param ctx The context.
     * @param outFile The file to write the data to.
     * @return Returns the output file on success; exception otherwise.
     */
    override fun export(
        ctx: Context,
        outFile: File,
        items: List<*>,
        extra: String?
    ): File {
        if (items.isEmpty()) throw IllegalArgumentException("Track must not be null!")
        // Exactly one item is accepted; if it is not a Track, the cast below throws
        // ClassCastException.
        if (items.size > 1) throw IllegalArgumentException("Only one track is supported!")

        val t = items[0] as Track
        // The placemark name falls back to "Track" when no name is available.
        val trackName = t.listItem?.name ?: "Track"

        val trackPoints = TrackUtils.getTrackPoints(t)
        // A null or empty point list is rejected here, so both writers always receive at least one
        // point.
        if (trackPoints == null || trackPoints.size < 1) throw IllegalArgumentException("Track contains less than 1 trackpoint")

        // 1: line string, 2: gx:Track, 4: gx:Track as tour
        when (mode) {
            // Mode 2 and mode 4 share `writeGxTrack`, which reads the mode itself to decide on
            // tour output.
            1 -> writeLineString(trackPoints, outFile)
            2 -> writeGxTrack(trackName, trackPoints, outFile)
            4 -> writeGxTrack(trackName, trackPoints, outFile)
            else -> writeLineString(trackPoints, outFile)
        }
        // The same file object passed in is returned after the writer has been closed.
        return outFile
    }

    companion object
}
