package app.export

import model.Waypoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes waypoints as the JSON of a share link: {"wps": [{"name", "lat", "lon", "alt"?, "desc"?, "time"?}]}.
 */
class WaypointSerializer {

    fun toJson(wps: List<Waypoint>): JSONObject = JSONObject().put("wps", JSONArray(wps.map { wp ->
        JSONObject().put("name", wp.name).put("lat", wp.latitude).put("lon", wp.longitude)
            .putOpt("alt", if (wp.hasAltitude()) wp.altitude else null).putOpt("desc", wp.description)
            .putOpt("time", if (wp.time != -1L) wp.time else null)
    }))
}
