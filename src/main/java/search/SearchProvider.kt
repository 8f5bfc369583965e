package search

import android.content.Context
import android.location.Location
import geo.BoundingBox

/**
 * A source of search results for a typed term. The search bar asks every registered provider
 * (see app.routedb.PlaceSearchIndex) that [isEnabled].
 */
interface SearchProvider {

    fun isEnabled(): Boolean

    /**
     * @return the results for [searchTerm]; empty or null when nothing matches.
     */
    fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>?
}
