/*
 * Reverse-geocodes coordinates through the Nominatim reverse endpoint and offers helpers for its
 * JSON and its comma-separated display names. getAddress builds the URL, fetches the body through
 * Downloader and returns the display_name field. getDistrict and getRoad read the nested address
 * object of a response fetched with address details. The companion helpers work on plain strings
 * and JSON objects and need no instance.
 */
package search

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import res.ExportStrings
import R.AppLog
import R.Downloader
import R.GeoUtils

class NominatimReverseGeocoder(ctx: Context) : ReverseSource {
    private val http = Downloader()
    /**
     * Resolved once from a string resource when the object is built, then sent as the email
     * parameter on every request.
     */
    private val email = "${ctx.getString(ExportStrings.id_fn_1)}@exampleapp.example"

    /**
     * hasZ true adds zoom 18 and address details, while false only turns details off; both
     * coordinates go through GeoUtils.formatPrecise.
     */
    private fun buildUrl(lat: Double, lon: Double, hasZ: Boolean): String {
        return StringBuilder("https://nominatim.openstreetmap.org/reverse")
            .append("?format=json&lat=").append(GeoUtils.formatPrecise(lat))
            .append("&lon=").append(GeoUtils.formatPrecise(lon))
            .append(if (hasZ) "&zoom=18&addressdetails=1" else "&addressdetails=0")
            .append("&email=").append(email)
            .toString()
    }

    /**
     * Always asks for zoom 18 with address details, so responses carry the address object that
     * getDistrict and getRoad read.
     */
    fun buildReverseUrl(lat: Double, lon: Double) = buildUrl(lat, lon, true)

    override fun getAddress(lat: Double, lon: Double): String? {
        return try {
            val urlStr = buildReverseUrl(lat, lon)
            val respPair = http.fetchText(urlStr, 1000, 2500)
            val result = respPair.text
            // A null body returns null directly; a body that is not JSON or has no display_name
            // throws and ends in null through the catch.
            if (result != null) {
                val json = JSONObject(result)
                json.getString("display_name")
            } else null
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }

    fun getDistrict(json: JSONObject): String? {
        // getJSONObject throws JSONException when the response has no address object, and nothing
        // here catches it.
        val adr = json.getJSONObject("address")

        return joinAddressParts(
            adr, "suburb", "city_district", "county"
        )
    }

    /**
     * Returns null when the address has no road, but throws like getDistrict when the address
     * object itself is missing.
     */
    fun getRoad(json: JSONObject): String? {
        val adr = json.getJSONObject("address")
        return if (adr.has("road")) {
            adr.getString("road")
        } else null
    }

    companion object {
        /**
         * Appends the values of the keys present in adr, in the given order, separated by ", ". A
         * value equal to the one added just before is skipped: suburb "Mitte", city_district
         * "Mitte", county "Berlin" give "Mitte, Berlin", while repeats that are not adjacent stay.
         * No matching keys give an empty string.
         */
        fun joinAddressParts(adr: JSONObject, vararg jsKeys: String): String {
            val sb = StringBuilder()

            var lastAdded: String? = null
            for (key in jsKeys) {
                try {
                    if (adr.has(key)) {
                        val curVal = adr.getString(key)
                        if (lastAdded == null || lastAdded != curVal) {
                            if (sb.isNotEmpty()) sb.append(", ")
                            sb.append(curVal)
                            lastAdded = curVal
                        }
                    }
                } catch (e: JSONException) {
                    // A failing key is logged and skipped without ending the loop.
                    AppLog.logError(e)
                }
            }

            return sb.toString()
        }

        /**
         * Joins up to 4 comma-separated address parts that follow the first one;
         * stops adding parts once [len] would be exceeded.
         */
        fun truncateAddress(address: String?, len: Int): String? {
            // Returns null for a null address and for one with no comma, whereas firstAddressPart
            // returns the whole string in that case.
            var result: String? = null
            address ?: return result;

            var pos = address.indexOf(',')

            if (pos != -1) {
                var partIdx = 0
                val sb = StringBuilder()
                // Example: "A, B, C, D, E, F, G" with a large len gives "B, C, D, E", because the
                // first part is dropped and the loop stops after four comma-terminated parts. "A,"
                // gives an empty string.
                while (partIdx < 4) {
                    val posNxt = address.indexOf(',', pos + 1)
                    if (posNxt != -1) {
                        val part = address.substring(pos + 1, posNxt).trim()
                        val partLen = sb.length
                        // Compares the length joined so far plus the next part with len; the first
                        // part that fails this check ends the loop and leaves every later part
                        // out.
                        if (partLen + part.length > len) {
                            break
                        }
                        if (partLen > 0) {
                            sb.append(", ")
                        }
                        sb.append(part)
                    } else {
                        if (address.length > pos + 1) {
                            sb.append(address.substring(pos + 1).trim())
                        }
                        break
                    }
                    partIdx++
                    pos = posNxt
                }
                result = sb.toString()
            }

            return result
        }

        /**
         * All that is BEFORE the first comma, or the whole address if there is none.
         */
        fun firstAddressPart(address: String?): String? {
            var result: String? = null
            address ?: return result;

            // The part is not trimmed, so "Main St 5, Town" gives "Main St 5" while " X, Y" keeps
            // its leading space.
            val pos = address.indexOf(',')

            if (pos != -1) {
                result = address.substring(0, pos)
            } else {
                result = address
            }

            return result
        }
    }
}
