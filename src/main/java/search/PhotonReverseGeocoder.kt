/*
 * Reverse-geocodes coordinates through Photon's reverse endpoint, reading only the first GeoJSON
 * feature of the response. getAddress fetches the body and hands it to parseAddress; parseName
 * reads the same first feature for a short name instead.
 */
package search

import org.json.JSONObject
import R.AddressFormatter
import R.AppLog
import R.Downloader

class PhotonReverseGeocoder : ReverseSource {

    private val http = Downloader()

    override fun getAddress(lat: Double, lon: Double): String? {
        try {
            val url = buildReverseUrl(lat, lon)
            val respPair = http.fetchText(url, 1000, 2500)
            val result = respPair.text
            if (result != null) {
                // The inner catch covers parsing and the outer one the request; both log the error
                // and fall through to null.
                try {
                    val json = JSONObject(result)
                    return parseAddress(json)
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return null
    }

    /**
     * Prefers name over street, and returns null when neither is present or the response has no
     * features.
     */
    fun parseName(json: JSONObject): String? {
        var result: String? = null
        val features = json.getJSONArray("features")
        if (features.length() > 0) {
            val f = features.getJSONObject(0)
            val props = f.getJSONObject("properties")
            if (props.has("name")) {
                result = props.getString("name")
            } else if (props.has("street")) {
                result = props.getString("street")
            }
        }
        return result
    }

    /**
     * Builds the reverse URL for Photon service.
     */
    fun buildReverseUrl(lat: Double, lon: Double) = "https://photon.komoot.io/reverse?lon=${lon}&lat=${lat}"

    fun parseAddress(json: JSONObject): String? {
        var result: String? = null
        val features = json.getJSONArray("features")
        if (features.length() > 0) {
            val f = features.getJSONObject(0)
            val props = f.getJSONObject("properties")
            // Street and house number are joined with a space; district, city and country are
            // joined with AddressFormatter's default separator. A street part "Main St 5" and a
            // place part P give "Main St 5, P", while a blank street part leaves P alone.
            val prop1 = AddressFormatter.joinValues(props, arrayOf("street", "housenumber"), " ")
            val prop2 = AddressFormatter.joinValues(props, arrayOf("district", "city", "country"))
            result = if (!prop1.isBlank()) {
                "$prop1, $prop2"
            } else prop2
        }
        return result
    }
}
