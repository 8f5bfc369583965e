package data

import android.content.Context
import com.miberen.mapapp.GeocoderProvider
import com.miberen.mapapp.SearchResultGroup
import search.SearchResult

/**
 * What the app's screens share: the result groups of the last search, which "search nearby"
 * ([search.ResultsLauncher]) lists again.
 */
class AppContainer private constructor(ctx: Context) {

    var searchResults: List<SearchResultGroup> = emptyList()

    /**
     * The groups for the picker: each group's label with its results' labels and their index in
     * [getResult].
     */
    val groups: List<Pair<String, List<Pair<String, Int>>>>
        get() {
            var index = 0
            return searchResults.map { g -> g.getLabel(appContext) to g.items.map { it.label to index++ } }
        }

    private val appContext = ctx.applicationContext

    /** The result at [index] across all groups. */
    fun getResult(index: Int): SearchResult? = searchResults.flatMap { it.items }.getOrNull(index)

    companion object : GeocoderProvider<AppContainer>(::AppContainer)
}
