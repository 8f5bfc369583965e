/*
 * Runs a free-text search against the Nominatim search endpoint. Each JSON array entry becomes a
 * result with its display name, its coordinates and a type label built from its class and type.
 * The source name comes from a string resource and the label parts from OsmTagLabels.
 */
package search

import android.content.Context
import android.location.Location
import com.miberen.mapapp.OsmTagLabels
import geo.BoundingBox
import org.json.JSONArray
import res.ExportStrings
import R.AppLog
import R.Downloader
import java.net.URLEncoder

/**
 * Search-result provider using openstreetmap's Nominatim API.
 */
class NominatimSearchSource : SearchProvider {

    private val enabled = true

    private val http = Downloader()

    /**
     * Builds a type label from the tag key (if any) and the tag value of a result.
     */
    private fun formatAddress(amenityKey: String?, amenityValue: String): String {
        // With class "amenity" and type "cafe", the label is the OsmTagLabels label of each,
        // joined by ", "; a null key gives only the value's label.
        val sb = StringBuilder()
        amenityKey?.let {
            sb.append(OsmTagLabels.label(it)).append(", ")
        }
        sb.append(OsmTagLabels.label(amenityValue))
        return sb.toString()
    }


    override fun isEnabled() = enabled

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BoundingBox,
        location: Location?
    ): List<SearchResult>? {
        try {
            // The term is URL-encoded so spaces and symbols survive in the query; no limit
            // parameter is sent.
            val urlStr = "https://nominatim.openstreetmap.org/search?q=" + URLEncoder.encode(searchTerm, "utf8") + "&format=json"
            val srcName = getSourceName(ctx)
            val respPair = http.fetchText(urlStr)
            val result = respPair.text
            if (result != null) {
                val json = JSONArray(result)

                val l = ArrayList<SearchResult>()

                // Every entry must have display_name, lat, lon, class and type. One missing field
                // throws, and the catch then discards all entries parsed so far and returns null.
                // getDouble also accepts lat and lon sent as numeric strings.
                for (i in 0 until json.length()) {
                    val o = json.getJSONObject(i)
                    val address = o.getString("display_name")
                    val lat = o.getDouble("lat")
                    val lon = o.getDouble("lon")
                    val amenityKey = o.getString("class")
                    val amenityValue = o.getString("type")
                    val typeName = formatAddress(amenityKey, amenityValue)

                    l.add(SearchResult(srcName, address, lat, lon, typeName))
                }

                return l
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        // Null covers both a missing body and any failure, whereas an empty array gives an empty
        // list.
        return null
    }

    fun getSourceName(ctx: Context): String = ctx.getString(ExportStrings.search_src_nominatim)
}
