/*
 * Runs the map's search action mode. It inflates a custom view with a search field and a view
 * flipper, offers suggestions while the user types, and on submit runs the place index search on a
 * background dispatcher. During the search the flipper shows the submitted term and a progress
 * fragment is displayed. Afterwards the mode is finished and the outcome is an error toast, a
 * no-results toast, direct display of one item, or the results activity. Picking a place, track or
 * route suggestion opens that item without searching, and destroying the mode clears the
 * controller's reference to it.
 */
package app.measure

import android.content.Context
import android.database.MatrixCursor
import android.location.Location
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import app.routedb.PlaceDatabase
import app.routedb.PlaceSearchIndex
import geo.BoundingBox
import R.ActivityChecks
import R.AppLog
import R.ErrorMessages
import R.LocationUtils
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.SearchResultGroup
import com.miberen.mapapp.ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActionMode(private val activity: BaseMapActivity) : ActionMode.Callback{
    private val context = activity.applicationContext
    private val searchIndex = PlaceSearchIndex.Companion.getInstance(context) as PlaceSearchIndex
    /**
     * Written by runSearch on the background dispatcher and read on the main thread after
     * withContext returns; reset at the start of every search so an old error is not reported
     * again.
     */
    private var searchError: Throwable? = null

    private lateinit var viewFlipper: ViewFlipper
    private lateinit var searchTermView: TextView
    private lateinit var searchView: SearchView
    private var searchJob: Job? = null
    /**
     * False only while a launched search is still waiting for its results; onQueryTextSubmit
     * cancels the previous job only in that state.
     */
    private var searchComplete = true

    private fun searchAsync(term: String) {
        AppLog.debug("SearchActionMode#searchAsync: $term")

        val lastKnownLocation = LocationUtils.lastKnownLocation(context)

        // A new scope is created for each search and is not tied to the activity's lifecycle,
        // which is why the activity state is checked before any UI is touched.
        searchJob = CoroutineScope(Dispatchers.Main).launch {
            searchComplete = false
            searchError = null

            searchTermView.text = term.trim()

            // Switches the flipper to its second child, the one that can show the submitted term
            // while loading.
            viewFlipper.displayedChild = 1

            activity.showProgressFragment(context.getString(ResourceIds.gs_loading_three_dots))

            val results: List<SearchResultGroup>? = withContext(Dispatchers.Default) {
                runSearch(term, lastKnownLocation)
            }

            // Set before the lifecycle check so that a later submit does not try to cancel a job
            // whose search has already finished.
            searchComplete = true

            // If the activity is no longer active and resumed, the results and any error are
            // dropped without a toast or navigation.
            if (!ActivityChecks.checkIsActivityActiveAndResumed(activity)) {
                return@launch
            }

            activity.removePagerFragment()
            activity.mapController?.searchActionMode?.finish()

            if (searchError != null) {
                Toast.makeText(context, ErrorMessages.getMessage(searchError!!, context), Toast.LENGTH_SHORT).show()
            }
            else if (results.isNullOrEmpty()) {
                Toast.makeText(context, context.getString(ResourceIds.no_results_for, term), Toast.LENGTH_SHORT).show()
            }
            // a single group holding a single result is shown directly
            else if (results.size <= 1 && results[0].items.size <= 1) {
                activity.showSearchResults(listOf(results.first().items.first()))
            } else {
                activity.showSearchResultsActivity(term, lastKnownLocation, results)
            }

        }
    }

    /**
     * Returns null on any exception and records it in searchError, so the caller can tell a
     * failure apart from a search that found nothing.
     */
    private suspend fun runSearch(term: String, lastKnownLocation: Location?): List<SearchResultGroup>? {
        return try {
            // The map's currently visible area is passed to the index together with the last known
            // location, which may be null.
            val boundingBox = activity.getMapView().getVisibleBoundingBox(BoundingBox())
            searchIndex.search(context, term, boundingBox, lastKnownLocation)
        } catch (e: Exception) {
            AppLog.logError(e)
            searchError = e
            null
        }
    }

    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val mInflater: LayoutInflater = LayoutInflater.from(activity)
        val node: View = mInflater.inflate(AppResourceIds.action_mode_search, null, false)

        viewFlipper = node.findViewById(ViewIds.view_flipper) as ViewFlipper
        searchTermView = node.findViewById(ViewIds.tv_search_term) as TextView

        this.searchView = node.findViewById(ViewIds.search_view) as SearchView
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                AppLog.debug("SearchActionMode#onQueryTextSubmit: $query")
                searchView.clearFocus()
                // Cancelling stops the previous coroutine, so its late results cannot overwrite
                // the new search's outcome.
                if (searchJob != null && !searchComplete) searchJob?.cancel()
                searchAsync(query)

                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchView.windowToken, 0)
                return true
            }

            override fun onQueryTextChange(s: String): Boolean {
                // Returning false for blank text keeps whatever suggestions adapter was set
                // before.
                if (s.isBlank()) return false
                val cursor = searchIndex.getSuggestions(context, s)
                // When the index returns no rows, the previous adapter stays attached and false is
                // returned.
                return if (cursor.count > 0) {
                    val suggestionsAdapter = PlaceSearchIndex.PlaceSuggestionsAdapter(activity, cursor)
                    searchView.suggestionsAdapter = suggestionsAdapter
                    true
                } else false
            }
        })

        searchView.setOnSuggestionListener(object: SearchView.OnSuggestionListener{
            override fun onSuggestionSelect(position: Int): Boolean {
                return false
            }

            override fun onSuggestionClick(i: Int): Boolean {

                // Each suggestion row carries the columns term, sugType and itemId, which are read
                // by name below.
                val cursor = searchView.suggestionsAdapter.getItem(i) as MatrixCursor
                val term = cursor.getString(cursor.getColumnIndex("term"))
                val sugType = cursor.getInt(cursor.getColumnIndex("sugType"))

                // Types 2, 3 and 4 open a stored place, track or route by its id; any other type
                // puts the term in the field and submits it, which runs a full search through
                // onQueryTextSubmit.
                when (sugType) {
                    2 -> { // place
                        val placeId = cursor.getLong(cursor.getColumnIndex("itemId"))
                        val db = PlaceDatabase.get(context)
                        val place = db.getWaypoint(placeId)
                        // If no place has this id, nothing is shown, but the action mode is still
                        // finished.
                        if (place != null) {
                            activity.onWaypointsSelected(listOf(place))
                            activity.mapController?.showWaypointInfo(place.id)
                        }
                        activity.mapController?.searchActionMode?.finish()
                    }
                    4 -> { // route
                        val id = cursor.getLong(cursor.getColumnIndex("itemId"))
                        activity.restoreRouteIds(longArrayOf(id))
                        activity.mapController?.searchActionMode?.finish()
                    }
                    3 -> { // track
                        val id = cursor.getLong(cursor.getColumnIndex("itemId"))
                        activity.loadTracks(longArrayOf(id))
                        activity.mapController?.showTrackInfo(id)
                        activity.mapController?.searchActionMode?.finish()
                    }
                    else -> {
                        searchView.setQuery(term, true)
                    }
                }
                return true
            }
        })

        actionMode.customView = node

        searchView.requestFocus()
        activity.isToolbarVisible()

        return true
    }

    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        // Returning false tells the framework that the menu was not changed.
        return false
    }

    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        return false
    }

    override fun onDestroyActionMode(actionMode: ActionMode) {
        activity.showToolbarHint()
        // Clearing this reference keeps later finish() calls made through the controller from
        // reaching a mode that has already been destroyed.
        activity.mapController?.searchActionMode = null
    }

}
