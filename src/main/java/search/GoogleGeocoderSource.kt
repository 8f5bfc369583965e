/*
 * Forward-geocodes a free-text term through the platform Geocoder and maps each returned address
 * to a result with its first address line and its coordinates.
 */
package search

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import geo.BoundingBox
import R.AppLog
import java.io.IOException

/**
 * Search provider relying on google's geocoder.
 */
class GoogleGeocoderSource : SearchProvider {

    private val enabled = true

    override fun isEnabled() = enabled

    /**
     * The synchronous getFromLocationName is deprecated on newer API levels, so the warning is
     * suppressed; the call blocks during the lookup and asks for at most 5 matches.
     */
    @Suppress("DEPRECATION")
    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        try {
            val geocoder = Geocoder(ctx)
            val l = ArrayList<SearchResult>()
            val addresses: List<Address>? = geocoder.getFromLocationName(searchTerm, 5)
            // A null address list counts as zero, so no matches give an empty list while an
            // IOException gives null; no other exception type is caught here.
            val len = addresses?.size ?: 0
            for (i in 0 until len) {
                val a = addresses!![i]

                val address = a.getAddressLine(0)
                val lat = a.latitude
                val lon = a.longitude

                l.add(SearchResult("Google Geocoder", address, lat, lon))
            }
            return l
        } catch (e: IOException) {
            AppLog.logError(e)
        }
        return null
    }
}
