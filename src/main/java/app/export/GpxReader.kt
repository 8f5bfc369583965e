package app.export

import model.Waypoint
import org.xml.sax.Attributes
import java.io.InputStream
import java.util.Date

/**
 * Reads GPX 1.0 and 1.1: waypoints (wpt) and tracks (trk, one segment per trkseg); with
 * [readRoutes] also each route (rte) as a track of one segment.
 */
class GpxReader(private val readRoutes: Boolean = false) : RouteReader() {

    override fun read(input: InputStream, sink: TrackSink) = parse(input, object : XmlHandler() {
        /** The point element being read (wpt, trkpt, rtept) or null. */
        var point: String? = null
        var lat = 0.0
        var lon = 0.0
        var ele: Double? = null
        var speed: Double? = null
        var date: Date? = null
        var ptName: String? = null
        var ptDesc: String? = null
        var inTrack = false
        var trkName: String? = null
        var trkDesc: String? = null
        var trkType: String? = null
        var hasTime = false
        var hasEle = false
        var hasSpeed = false

        override fun start(name: String, attrs: Attributes) {
            when (name) {
                "wpt", "trkpt", "rtept" -> {
                    point = name
                    lat = number(attrs.getValue("lat"))
                    lon = number(attrs.getValue("lon"))
                    ele = null; speed = null; date = null; ptName = null; ptDesc = null
                }
                "trk", "rte" -> if (name == "trk" || readRoutes) {
                    inTrack = true
                    trkName = null; trkDesc = null; trkType = null
                    hasTime = false; hasEle = false; hasSpeed = false
                    if (name == "rte") sink.startSegment(null)
                }
                "trkseg" -> sink.startSegment(null)
            }
        }

        override fun end(name: String, text: String) {
            when (name) {
                "ele" -> ele = text.toDoubleOrNull()
                "time" -> if (point != null) date = time(text)
                "speed" -> speed = text.toDoubleOrNull()
                "name" -> if (point != null) ptName = text else if (inTrack) trkName = text.also { sink.setTrackName(it) }
                "desc" -> if (point != null) ptDesc = text else if (inTrack) trkDesc = text
                "type" -> if (point == null && inTrack) trkType = text
                "wpt" -> {
                    sink.addWaypoint(Waypoint(ptName ?: "", lat, lon, date?.time ?: -1L).also { wp ->
                        wp.description = ptDesc
                        ele?.let { wp.altitude = it }
                    })
                    point = null
                }
                "trkpt", "rtept" -> {
                    if (inTrack) {
                        sink.addTrackPoint(lat, lon, ele != null, ele ?: 0.0, date, speed != null, speed ?: 0.0, false, 0.0)
                        hasTime = hasTime || date != null
                        hasEle = hasEle || ele != null
                        hasSpeed = hasSpeed || speed != null
                    }
                    point = null
                }
                "trk", "rte" -> if (inTrack) {
                    sink.finishTrack(trkName, trkDesc, trkType, hasTime, hasEle, false, hasSpeed)
                    inTrack = false
                }
            }
        }
    })
}
