/*
 * Searches Photon for a term, asking for at most five features, and maps each GeoJSON feature to a
 * result. Its title is built from name and street, and its description from district, city and
 * country. Property values are collected through joinProperties, which skips keys for which
 * optStringOrNull returns null.
 */
package search

import android.content.Context
import android.location.Location
import geo.BoundingBox
import org.json.JSONObject
import R.AppLog
import R.Downloader
import R.FileExtensions
import R.optStringOrNull
import java.net.URLEncoder

class PhotonSearchSource : SearchProvider {

    private val enabled = true

    private val http = Downloader()

    override fun isEnabled() = enabled

    private fun getDistrictCityCountry(props: JSONObject): String {
        return joinProperties(props, arrayOf("district", "city", "country"))
    }

    /**
     * Name "Central Station" with street "Main St" gives "Central Station, Main St"; when that
     * join is blank, the district is used instead.
     */
    private fun getNameOrStreet(props: JSONObject): String {
        val value = joinProperties(props, arrayOf("name", "street"))
        return if (value.isBlank()) {
            joinProperties(props, arrayOf("district"))
        } else value
    }

    private fun joinProperties(props: JSONObject, keys: Array<String>): String {
        val tmp = ArrayList<String>()
        for (key in keys) {
            props.optStringOrNull(key)?.let { value -> tmp.add(value) }
        }

        return FileExtensions.join(tmp.toTypedArray(), ", ")
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        // Always returns a list, never null, so a missing body gives an empty list.
        val result = ArrayList<SearchResult>()

        val url = "https://photon.komoot.io/api/?q=${URLEncoder.encode(searchTerm, "utf8")}&limit=5"

        // The request is made outside the try, so only errors while reading the JSON are caught
        // here.
        val respPair = http.fetchText(url)
        respPair.text?.let { respTxt ->
            try {
                val json = JSONObject(respTxt)

                val features = json.getJSONArray("features")
                val len = features.length()
                for (i in 0 until len) {
                    val f = features.getJSONObject(i)

                    val geometry = f.getJSONObject("geometry")
                    val coords = geometry.getJSONArray("coordinates")
                    val lon = coords.getString(0).toDouble()
                    val lat = coords.getString(1).toDouble()

                    val props = f.getJSONObject("properties")
                    val name = getNameOrStreet(props)
                    val address = getDistrictCityCountry(props)

                    result.add(SearchResult("photon.komoot.io", name, lat, lon, address))
                }
            } catch (e: Exception) {
                // A failure on one feature ends the loop but keeps the results already added.
                AppLog.logError(e)
            }
        }

        return result
    }
}
