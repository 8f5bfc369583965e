package app.export

import model.Activity2
import model.RouteInfo
import model.Waypoint
import R.DateUtils
import R.FileUtils
import R.MeasureValue
import R.UnitFormatter
import R.XmlWriter
import R.AppLog.logError
import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Writer
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.zip.ZipOutputStream

/**
 * Holds methods for creating important parts for KML and KMZ output.
 */
object KmlFragments {

    /**
     * One formatter instance is shared by every accuracy, distance and altitude value written by
     * this object.
     */
    private val unitsFormat = MeasureValue()

    /**
     * Creates an icon style fragment with the given icon and its hot-spot in pixels.
     */
    private fun iconStyle(styleId: String, iconUrl: String, hotspotX: Int, hotspotY: Int): String {
        val sb = StringBuilder()
        sb.append(XmlWriter.openTagWithAttribute("Style", "id", styleId))
        sb.append(XmlWriter.openTag("IconStyle"))
        sb.append(XmlWriter.floatElement("scale", 1f))
        sb.append(XmlWriter.openTag("Icon"))
        sb.append(XmlWriter.element("href", iconUrl))
        sb.append(XmlWriter.closeTag("Icon"))

        sb.append(
            XmlWriter.selfClosingTag(
                "hotSpot",
                arrayOf(
                    "x",
                    "y",
                    "xunits",
                    "yunits"
                ),
                arrayOf(hotspotX.toString(), hotspotY.toString(), "pixels", "pixels")
            )
        )

        sb.append(XmlWriter.closeTag("IconStyle"))
        sb.append(XmlWriter.closeTag("Style"))
        sb.append("\n")
        return sb.toString()
    }

    /**
     * Creates a KML line style fragment.
     *
     * @param styleId the style id.
     * @param color The color element value.
     * @param width The width-element value.
     * @param lookAt Adds a directional track icon style if true.
     */
    fun lineStyle(
        styleId: String = "track",
        color: Int = 0xccffaa55.toInt(),
        width: Float = 5f,
        lookAt: Boolean = false
    ): String {
        // Locale.US keeps '.' as the decimal separator whatever the device locale is. For example,
        // 5f becomes "5" and 3.75 becomes "3.8".
        val f = DecimalFormat("##.#", DecimalFormatSymbols(Locale.US))
        val sb = StringBuilder()
        sb.append(XmlWriter.openTagWithAttribute("Style", "id", styleId))

        sb.append(XmlWriter.openTag("LineStyle"))
        // The color is always written as eight hex digits, padded with leading zeros.
        // The default 0xccffaa55 gives "ccffaa55".
        sb.append(XmlWriter.element("color", String.format(Locale.US, "%08x", color)))
        sb.append(XmlWriter.element("width", f.format(width.toDouble())))
        sb.append(XmlWriter.closeTag("LineStyle"))
        if (lookAt) {
            sb.append(XmlWriter.openTag("IconStyle"))
            sb.append(XmlWriter.floatElement("scale", 1f))
            sb.append(XmlWriter.openTag("Icon"))
            sb.append(
                XmlWriter.element(
                    "href",
                    "http://earth.google.com/images/kml-icons/track-directional/track-0.png"
                )
            )
            sb.append(XmlWriter.closeTag("Icon"))
            sb.append(XmlWriter.closeTag("IconStyle"))
        }
        sb.append(XmlWriter.closeTag("Style"))
        return sb.toString()
    }

    /**
     * Get a redcircle KML style fragment.
     * @param styleId the style ID.
     */
    fun redCircleStyle(styleId: String): String {
        return iconStyle(
            styleId,
            "http://maps.google.com/mapfiles/kml/paddle/red-circle.png",
            32,
            1
        )
    }

    /**
     * Get a green-circle KML style fragment.
     * @param styleId the style ID.
     */
    fun greenCircleStyle(styleId: String): String {
        return iconStyle(
            styleId,
            "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png",
            32,
            1
        )
    }

    /**
     * Creates and returns a gx:SimpleArrayField fragment.
     *
     * @param nameVal The name attribute value.
     * @param typeVal The type attribute value.
     * @param displayName The displayName element value.
     */
    fun simpleArrayField(nameVal: String, typeVal: String, displayName: String): String {
        val sb = StringBuilder()
        sb.append(
            XmlWriter.openTagWithAttributes(
                "gx:SimpleArrayField",
                arrayOf("name", "type"),
                arrayOf(nameVal, typeVal)
            )
        )
        sb.append(XmlWriter.element("displayName", displayName))
        sb.append(XmlWriter.closeTag("gx:SimpleArrayField"))
        return sb.toString()
    }

    /**
     * Names are paired with xmlnsValues by index, so both arrays must keep the same length and
     * order.
     */
    val xmlnsNames: Array<String> = arrayOf(
        "xmlns",
        "xmlns:gx",
    )

    val xmlnsValues: Array<String> = arrayOf(
        "http://earth.google.com/kml/2.2",
        "http://www.google.com/kml/ext/2.2"
    )

    /**
     * Creates a .kmz file by zipping the given input file.
     *
     * @param doc The input file.
     * @param kmzFile The output file which receives the new .kmz output.
     * @param deleteSource Deletes the source file if set to true (default)
     */
    fun writeKmz(doc: File, kmzFile: File, deleteSource: Boolean = true) {
        // The source is deleted inside the use block, before the zip is closed. If addToZip
        // throws, the source file is kept.
        val zipOut = ZipOutputStream(FileOutputStream(kmzFile))
        zipOut.use {
            FileUtils.addToZip(zipOut, doc)
            if (deleteSource) {
                doc.delete()
            }
        }
    }

    /**
     * Parses the given string value into the given Coordinates object.
     *
     * @param coords The input String that contains values separated by sep for longitude & latitude as well as elevation.
     * @param path The Coordinates object to write the values to.
     * @return Returns true on success.
     */
    private fun parseCoords(coords: String, path: Coordinates, sep: String = ","): Boolean {
        // A blank string returns false without touching path.
        if (coords.isBlank()) {
            return false
        }

        try {
            // Splitting is literal, so two spaces in a row yield an empty part. For example, "8.5
            // 47.3" then fails on "" and returns false.
            val parts = coords.split(sep)
            // With fewer than two parts, lon and lat are missing, so the method returns false. For
            // example, "8.5" alone returns false.
            if (parts.size >= 2) {
                path.lon = parts[0].toDouble()
                path.lat = parts[1].toDouble()
            } else {
                return false
            }
            if (parts.size >= 3) {
                // A bad altitude is only logged. For example, "8.5,47.3,abc" keeps lon and lat and
                // returns true.
                try {
                    path.alt = parts[2].toDouble()
                } catch (nfe: NumberFormatException) {
                    logError(nfe)
                }

            }
            return true

        } catch (e: Exception) {
            logError(e)
            return false
        }
    }

    /**
     * Parses the given space-separated string into the given Coordinates object.
     *
     * @param coordString The string containing space-separated values for lon, lat & alt.
     */
    private fun parseSpaceCoordsInto(coordString: String, coords: Coordinates): Boolean {
        return parseCoords(coordString, coords, " ")
    }

    /**
     * Parses the given string into a Coordinates object. This is expected to be a comma-separated string that contains all the path data.
     *
     * @param coordString The string containing comma-separated values for lon, lat & alt.
     */
    fun parseCommaCoords(coordString: String): Coordinates? {
        if (coordString.isBlank()) {
            return null
        }
        val c = Coordinates()
        // A non-blank string that fails to parse returns null.
        return if (parseCoords(coordString, c)) c else null
    }

    /**
     * Parses the given string into a Coordinates object. This is expected to be a space-separated string that contains all the path data.
     *
     * @param coordString The string containing space-separated values for lon, lat & alt.
     */
    fun parseSpaceCoords(coordString: String): Coordinates? {
        if (coordString.isBlank()) {
            return null
        }
        val c = Coordinates()
        // A non-blank string that fails to parse returns null.
        return if (parseSpaceCoordsInto(coordString, c)) c else null
    }

    /**
     * Writes the given string data to the buffered writer by using the given dataName as
     * name attribute for the Data element.
     * Except dataValue is null or blank the following output will be used:
     * ```
     * <Data name="name">
     * <value>data</value>
     * </Data>
     * ```
     *
     * @param bw The buffered Writer.
     * @param dataName The name attribute value
     * @param dataValue The String that gets writed.
     */
    @Throws(IOException::class)
    fun writeData(bw: Writer, dataName: String, dataValue: String?) {
        // Null or blank values write nothing. Values are trimmed and escaped, while dataName is
        // written as given.
        if (dataValue?.isNotBlank() == true) {
            bw.write(XmlWriter.openTagWithAttribute("Data", "name", dataName))
            bw.write(XmlWriter.element("value", XmlWriter.escape(dataValue.trim())))
            bw.write(XmlWriter.closeTag("Data"))
        }
    }

    /**
     * Writes KML data fragment to the given Writer by using the given activity to extract the data from.
     *
     * @param ctx The context.
     * @param bw The writer to write the XML fragment to.
     * @param a The activity to extract data from.
     */
    @Throws(IOException::class)
    fun writeActivityData(ctx: Context, bw: Writer, a: RouteInfo?) {
        // A null activity writes nothing at all, not even an empty ExtendedData element.
        if (a == null) {
            return
        }
        val df = DateUtils(ctx)

        bw.write(XmlWriter.openTag("ExtendedData"))
        writeData(bw, "Activity", a.name)
        writeData(bw, "Date", df.formatDate(a.time))
        writeData(bw, "Time", df.formatTime(a.time))
        bw.write(XmlWriter.closeTag("ExtendedData"))
    }

    /**
     * Writes KML data fragment to the given Writer by using the given activity to extract the data from.
     *
     * @param ctx The context.
     * @param bw The writer to write the XML fragment to.
     * @param a The activity to extract data from.
     */
    @Throws(IOException::class)
    fun writeTrackData(ctx: Context, bw: Writer, a: Activity2?) {
        if (a == null) {
            return
        }
        val df = DateUtils(ctx)

        bw.write(XmlWriter.openTag("ExtendedData"))
        writeData(bw, "Activity", a.name)
        writeData(bw, "Date", df.formatDate(a.time))
        writeData(bw, "Time", df.formatTime(a.time))
        val durationStr = UnitFormatter.formatElapsedText(a.duration)
        writeData(bw, "Duration", durationStr)
        writeData(
            bw, "Distance",
            UnitFormatter.formatDistance(a.length, unitsFormat).format(ctx)
        )
        bw.write(XmlWriter.closeTag("ExtendedData"))
    }

    /**
     * Date and time come from the location timestamp. The ExtendedData element is always written,
     * even when only these two entries appear.
     */
    @Throws(IOException::class)
    fun writeWaypointData(ctx: Context, bw: Writer, wayPoint: Waypoint) {
        val df = DateUtils(ctx)
        bw.write(XmlWriter.openTag("ExtendedData"))

        val l = wayPoint.toLocation()
        val timestamp = l.time
        writeData(bw, "Date", df.formatDate(timestamp))
        writeData(bw, "Time", df.formatTime(timestamp))


        // Accuracy is written only when the location reports one, and altitude only when the
        // waypoint has one.
        if (l.hasAccuracy()) {
            writeData(
                bw,
                "Accuracy",
                UnitFormatter.formatTolerance(l.accuracy, unitsFormat).toString()
            )
        }

        if (wayPoint.hasAltitude()) {
            writeData(
                bw,
                "Altitude",
                UnitFormatter.formatAltitude(
                    wayPoint.altitude,
                    unitsFormat
                ).format(ctx)
            )
        }

        bw.write(XmlWriter.closeTag("ExtendedData"))
    }
}
