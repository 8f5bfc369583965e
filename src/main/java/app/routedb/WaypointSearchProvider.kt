/*
 * Searches saved waypoints by name or description and returns one search result per match, placed
 * at the waypoint's own stored coordinates. Each result is labelled with the category name from
 * string resources. The map bounds and current location are ignored.
 */
package app.routedb

import android.content.Context
import android.database.Cursor
import android.location.Location
import android.provider.BaseColumns
import geo.BoundingBox
import R.AppLog
import res.StringRes
import search.SearchProvider
import search.SearchResult

class WaypointSearchProvider : SearchProvider {

    override fun isEnabled() = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): ArrayList<SearchResult> {
        val poiManager = PlaceDatabase.get(ctx)
        val ddb = poiManager.getDatabase()

        val result = ArrayList<SearchResult>()

        // The LIMIT of 25 is carried inside the selection. The term is used exactly as typed: the
        // name may contain it anywhere ("%term%"), while the lowercased description must start
        // with it.
        val where = "name LIKE ? OR lower(desc) LIKE ? LIMIT 25"
        val whereArgs = arrayOf("%$searchTerm%", "$searchTerm%")

        try {
            ddb.query("waypoints", arrayOf(BaseColumns._ID, "name", "desc", "lat", "lon"), where, whereArgs, null, null, null).use { c: Cursor ->
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID))
                    val name = c.getString(c.getColumnIndexOrThrow("name"))
                    val desc = c.getString(c.getColumnIndexOrThrow("desc"))
                    val lat = c.getDouble(c.getColumnIndexOrThrow("lat"))
                    val lon = c.getDouble(c.getColumnIndexOrThrow("lon"))

                    val catName = ctx.getString(StringRes.waypoints)
                    val searchRes = SearchResult(catName, name, lat, lon, desc)
                    searchRes.type = "Waypoint"
                    searchRes.setItemRef(1, id)
                    result.add(searchRes)
                }
            }
        } catch (e: Exception) {
            // Errors are logged, and whatever was collected up to that point is returned.
            AppLog.logError(e)
        }

        return result
    }
}
