/*
 * Looks up cities by name prefix in a local SQLite table and turns each matching row into a
 * SearchResult. The database handle is fetched once at construction. Search returns null when that
 * fetch failed, and otherwise a list of at most five matches.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import geo.BoundingBox
import search.SearchProvider
import search.SearchResult
import R.AppLog as Logger
import java.util.Locale

/**
 * A cities search provider class.
 */
class CitySearchProvider(context: Context) : SearchProvider {

    private var database: SQLiteDatabase? = null
    private val available: Boolean

    init {
        try {
            database = CitiesDbProvider.getInstance(context).database
        } catch (e: Exception) {
            Logger.logErrorTagged(e)
        }

        available = true
    }

    override fun isEnabled(): Boolean {
        return available
    }

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapviewBounds: BoundingBox,
        location: Location?
    ): ArrayList<SearchResult>? {
        // A null handle means the lookup in init failed, and null is returned rather than an empty
        // list.
        if (database == null) return null

        val items = ArrayList<SearchResult>()

        val searchKey = searchTerm.trim().lowercase(Locale.ROOT)
        // The LIMIT is carried in the selection string, so it ends up after the WHERE condition
        // the query builds and caps results at five rows; for example, " Ber " becomes the pattern
        // "ber%".
        val selection = "lower(label) LIKE ? LIMIT 5"

        try {
            val c = database?.query("cities", COLUMNS, selection, arrayOf("$searchKey%"), null, null, null)
                ?: return items

            c.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        val label = cursor.getString(cursor.getColumnIndex("label"))
                        val lat = cursor.getDouble(cursor.getColumnIndex("lat"))
                        val lon = cursor.getDouble(cursor.getColumnIndex("lon"))

                        val type = ctx.getString(StringResIds.city)
                        items.add(SearchResult(type, label, lat, lon, ""))
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            // A failing query or row read is logged, and any rows already read are still returned.
            Logger.logErrorTagged(e)
        }

        return items
    }

    companion object {
        private val COLUMNS = arrayOf("label", "lat", "lon")

        val columns: Array<String>
            get() = COLUMNS
    }
}
