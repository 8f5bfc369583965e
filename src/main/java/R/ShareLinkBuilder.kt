package R

import com.miberen.mapapp.Base64Encoder
import app.export.WaypointSerializer
import model.Waypoint as IWaypoint
import org.json.JSONObject

/**
 * Class that takes spatial data to create a link for sharing.
 */
class ShareLinkBuilder {

    enum class PayloadType {
        Payload, ServerSideData, Auto
    }

    private var payloadType = PayloadType.Payload

    /**
     * Encodes the given json object as web safe Base64 string.
     */
    private fun encodeJson(obj: JSONObject): String {
        val s = obj.toString()
        val bytes = s.toByteArray(Charsets.UTF_8)
        // The web-safe alphabet lets the payload sit in a query parameter without further
        // escaping.
        return Base64Encoder.encodeWebSafe(bytes, false)
    }

    /**
     * Build the share link.
     *
     * @param wps The list of waypoints to be send with the link.
     * @return The built share link/URL.
     */
    fun buildShareUrl(wps: List<IWaypoint>): String {
        val bu = "https://www.mapshare.example/share?d="

        // The whole list goes into the URL. Its length grows with the waypoint count, about 4/3 of
        // the UTF-8 JSON size.
        return bu + encodeJson(WaypointSerializer().toJson(wps))
    }

    companion object
}
