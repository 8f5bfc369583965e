package app.export

import org.xml.sax.Attributes
import java.io.InputStream
import java.util.Date

/**
 * Reads TCX: each Activity or Course becomes a track (its Id or Name as name, the Sport as type),
 * each of its Track elements a segment of the Trackpoints that have a Position.
 */
class TcxReader : RouteReader() {

    override fun read(input: InputStream, sink: TrackSink) = parse(input, object : XmlHandler() {
        var inTrack = false
        var trkName: String? = null
        var notes: String? = null
        var sport: String? = null
        var lat: Double? = null
        var lon: Double? = null
        var ele: Double? = null
        var date: Date? = null
        var inPoint = false
        var hasTime = false
        var hasEle = false

        override fun start(name: String, attrs: Attributes) {
            when (name) {
                "Activity", "Course" -> {
                    inTrack = true
                    trkName = null; notes = null; sport = attrs.getValue("Sport")
                    hasTime = false; hasEle = false
                }
                "Track" -> sink.startSegment(null)
                "Trackpoint" -> {
                    inPoint = true
                    lat = null; lon = null; ele = null; date = null
                }
            }
        }

        override fun end(name: String, text: String) {
            if (!inTrack) return
            when (name) {
                "Id", "Name" -> if (!inPoint && trkName == null) trkName = text.also { sink.setTrackName(it) }
                "Notes" -> if (!inPoint) notes = text
                "Time" -> if (inPoint) date = time(text)
                "LatitudeDegrees" -> lat = number(text)
                "LongitudeDegrees" -> lon = number(text)
                "AltitudeMeters" -> ele = text.toDoubleOrNull()
                "Trackpoint" -> {
                    val la = lat
                    val lo = lon
                    if (la != null && lo != null) {
                        sink.addTrackPoint(la, lo, ele != null, ele ?: 0.0, date, false, 0.0, false, 0.0)
                        hasTime = hasTime || date != null
                        hasEle = hasEle || ele != null
                    }
                    inPoint = false
                }
                "Activity", "Course" -> {
                    sink.finishTrack(trkName, notes, sport, hasTime, hasEle, false, false)
                    inTrack = false
                }
            }
        }
    })
}
