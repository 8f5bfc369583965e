/*
 * Parses the whole search term as an MGRS grid reference and returns its position as one
 * coordinate result, with the raw term as the address.
 */
package search

import android.content.Context
import android.location.Location
import geo.BoundingBox
import geo.MgrsPoint
import R.AppLog
import R.MgrsParser

class MgrsSource : SearchProvider {
    private val enabled = true

    override fun isEnabled() = enabled

    override fun search(ctx: Context, searchTerm: String, mapiewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        try {
            val parser = MgrsParser()
            val mp = MgrsPoint()
            // parseEx fills mp in place; any exception from parsing is logged and turns into null
            // instead of a result.
            parser.parseEx(searchTerm, mp)
            return listOf(SearchResult("MGRS", searchTerm, mp.latitude, mp.longitude).apply {
                type = "Coordinate"
            })
        } catch (e: Exception) {
            AppLog.logError(e)
            return null
        }
    }
}
