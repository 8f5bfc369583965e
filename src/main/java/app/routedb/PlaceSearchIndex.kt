package app.routedb

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Location
import androidx.cursoradapter.widget.SimpleCursorAdapter
import com.miberen.mapapp.CitySearchProvider
import com.miberen.mapapp.SearchResultGroup
import geo.BoundingBox
import R.GeoCalc
import search.CoordinateSource
import search.GoogleGeocoderSource
import search.LocalCoordinateSource
import search.MgrsSource
import search.NominatimSearchSource
import search.PhotonSearchSource
import search.SearchProvider

/**
 * The search bar's index: the registered [SearchProvider]s, asked in this order.
 */
class PlaceSearchIndex private constructor(ctx: Context) {

    /**
     * The providers of stored items, also asked for suggestions while typing.
     */
    private val localProviders: List<SearchProvider> = listOf(CitySearchProvider(ctx), WaypointSearchProvider(), TrackSearchProvider())

    val providers: List<SearchProvider> = listOf(
        CoordinateSource(), MgrsSource(), LocalCoordinateSource(),
        GoogleGeocoderSource(), NominatimSearchSource(), PhotonSearchSource()
    ) + localProviders

    private val distanceCalculator = GeoCalc()

    fun isAvailable(ctx: Context) = providers.any { it.isEnabled() }

    /**
     * One group per enabled provider that found something; each result gets its distance from
     * [location] when one is known.
     */
    fun search(ctx: Context, term: String, bounds: BoundingBox, location: Location?): List<SearchResultGroup> =
        providers.filter { it.isEnabled() }.mapNotNull { provider ->
            provider.search(ctx, term, bounds, location)?.takeIf { it.isNotEmpty() }?.let { items ->
                location?.let { loc -> items.forEach { it.distance = distanceCalculator.distance(loc, it) } }
                SearchResultGroup(items)
            }
        }

    /**
     * Rows (term, sugType, itemId) of the stored items matching [term]: sugType 2 a waypoint, 3 a
     * track, 1 any other name (searched in full when picked).
     */
    fun getSuggestions(ctx: Context, term: String): Cursor {
        val cursor = MatrixCursor(arrayOf("_id", "term", "sugType", "itemId"))
        localProviders.filter { it.isEnabled() }.forEach { provider ->
            provider.search(ctx, term, BoundingBox.worldBounds(), null)?.forEach {
                val sugType = when (it.itemType) { 1 -> 2; 2 -> 3; else -> 1 }
                cursor.addRow(arrayOf(cursor.count, it.label, sugType, it.id))
            }
        }
        return cursor
    }

    /**
     * Shows the suggestion terms.
     */
    class PlaceSuggestionsAdapter(ctx: Context, cursor: Cursor) : SimpleCursorAdapter(
        ctx, android.R.layout.simple_list_item_1, cursor, arrayOf("term"), intArrayOf(android.R.id.text1), 0
    )

    companion object {
        @Volatile
        private var instance: PlaceSearchIndex? = null

        fun getInstance(ctx: Context): PlaceSearchIndex = instance ?: synchronized(this) {
            instance ?: PlaceSearchIndex(ctx.applicationContext).also { instance = it }
        }
    }
}
