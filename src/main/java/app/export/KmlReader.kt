package app.export

import model.Waypoint
import org.xml.sax.Attributes
import java.io.InputStream
import java.util.Date

/**
 * Reads KML placemarks: a Point becomes a waypoint; LineStrings and gx:Tracks become the
 * segments of one track per placemark. Polygons are skipped.
 */
class KmlReader : RouteReader() {

    override fun read(input: InputStream, sink: TrackSink) = parse(input, object : XmlHandler() {
        var inPlacemark = false
        var name: String? = null
        var desc: String? = null
        var stamp: Date? = null
        /** The geometry element whose coordinates come next (Point, LineString, LinearRing). */
        var geometry: String? = null
        var position: Coordinates? = null
        var inGxTrack = false
        val whens = ArrayList<Date?>()
        /** The gx:coord read next pairs with the when of this index. */
        var coordIndex = 0
        var segments = 0
        var hasTime = false
        var hasEle = false

        override fun start(name: String, attrs: Attributes) {
            when (name) {
                "Placemark" -> {
                    inPlacemark = true
                    this.name = null; desc = null; stamp = null; position = null
                    segments = 0; hasTime = false; hasEle = false
                }
                "Point", "LineString", "LinearRing" -> geometry = name
                "Track" -> {
                    inGxTrack = true
                    whens.clear()
                    coordIndex = 0
                    sink.startSegment(null)
                    segments++
                }
            }
        }

        private fun addPoint(c: Coordinates, date: Date?) {
            val ele = !c.alt.isNaN()
            sink.addTrackPoint(c.lat, c.lon, ele, if (ele) c.alt else 0.0, date, false, 0.0, false, 0.0)
            hasEle = hasEle || ele
            hasTime = hasTime || date != null
        }

        override fun end(name: String, text: String) {
            if (!inPlacemark) return
            when (name) {
                "name" -> this.name = text
                "description" -> desc = text
                "when" -> if (inGxTrack) whens.add(time(text)) else stamp = time(text)
                "coord" -> KmlFragments.parseSpaceCoords(text)?.let { addPoint(it, whens.getOrNull(coordIndex++)) }
                "coordinates" -> when (geometry) {
                    "Point" -> position = KmlFragments.parseCommaCoords(text)
                    "LineString" -> {
                        sink.startSegment(null)
                        segments++
                        text.split(Regex("\\s+")).forEach { t -> KmlFragments.parseCommaCoords(t)?.let { addPoint(it, null) } }
                    }
                }
                "Track" -> inGxTrack = false
                "Placemark" -> {
                    val p = position
                    if (segments > 0) {
                        sink.finishTrack(this.name, desc, null, hasTime, hasEle, false, false)
                    } else if (p != null) {
                        sink.addWaypoint(Waypoint(this.name ?: "", p.lat, p.lon, stamp?.time ?: -1L).also { wp ->
                            wp.description = desc
                            if (!p.alt.isNaN()) wp.altitude = p.alt
                        })
                    }
                    inPlacemark = false
                }
            }
        }
    })
}
