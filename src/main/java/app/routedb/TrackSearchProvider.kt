/*
 * Searches stored tracks by a prefix of their name or description and turns each match into a
 * search result placed at one of the track's points. The term is trimmed and lowercased and
 * matched against lowercased columns. For every matching track, a second query on the trackpoints
 * table supplies the position. The map bounds and current location are not used.
 */
package app.routedb

import android.content.Context
import android.location.Location
import android.provider.BaseColumns
import geo.BoundingBox
import R.AppLog
import res.StringRes
import search.SearchProvider
import search.SearchResult

class TrackSearchProvider : SearchProvider {

    override fun isEnabled() = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult> {
        val mgr = TrackManager.get(ctx)
        val ddb = mgr.database()
        val result = ArrayList<SearchResult>()

        val term = searchTerm.trim().lowercase()

        // The LIMIT sits inside the selection, so at most 25 tracks come back; the term "ber"
        // becomes the pattern "ber%", which matches "Berlin loop" but not "Hamberg".
        val where = "lower(name) LIKE ? OR lower(desc) LIKE ? LIMIT 25"
        val whereArgs = arrayOf("$term%", "$term%")

        try {
            // Each matching track gives one result.
            ddb.query("tracks", arrayOf(BaseColumns._ID, "name", "desc"), where, whereArgs, null, null, null).use { c ->
                while (c.moveToNext()) {
                    val trackId = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID))
                    val name = c.getString(c.getColumnIndexOrThrow("name")) ?: ""
                    val desc: String? = c.getString(c.getColumnIndexOrThrow("desc"))

                    // These stay 0.0, 0.0 when the track has no stored points.
                    var lat = 0.0
                    var lon = 0.0

                    // The position is the first row this query returns, with no ordering given.
                    ddb.query("trackpoints", arrayOf("track_id", "lat", "lon"), "track_id=?", arrayOf(trackId.toString()), null, null, null).use { cp ->
                        if (cp.moveToFirst()) {
                            lat = cp.getDouble(cp.getColumnIndexOrThrow("lat"))
                            lon = cp.getDouble(cp.getColumnIndexOrThrow("lon"))
                        }
                    }

                    val catName = ctx.getString(StringRes.tracks)
                    val srTrack = SearchResult(catName, name, lat, lon, desc)
                    srTrack.type = "Track"
                    srTrack.setItemRef(2, trackId)

                    result.add(srTrack)
                }
            }
        } catch (e: Exception) {
            // Any failure is logged, and the results gathered up to that point are still returned.
            AppLog.logError(e)
        }

        return result
    }
}
