package app.map.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent
import app.listeners.CirclePaints
import app.listeners.MapOverlay
import com.miberen.mapapp.MapView
import geo.ScreenPoint
import search.SearchResult
import kotlin.math.hypot

/**
 * Marks the search results on the map with rings ([CirclePaints]), the selected one filled; a
 * touch near a result picks it ([isResultTouched], [getTouchedResult]).
 */
class SearchResultsOverlay(ctx: Context) : MapOverlay() {

    private val paints = CirclePaints(ctx)
    private val touchRadius = ctx.resources.displayMetrics.density * 16
    private val results = ArrayList<SearchResult>()
    /** The screen position of each result at the last draw. */
    private val onScreen = HashMap<SearchResult, ScreenPoint>()
    private var selected: SearchResult? = null
    private var touched: SearchResult? = null

    fun setResults(list: List<SearchResult>) = synchronized(results) {
        results.clear()
        results.addAll(list)
        onScreen.clear()
        selected = list.firstOrNull()
    }

    fun setSelected(result: SearchResult?) {
        selected = result
    }

    fun removeResult(result: SearchResult) = synchronized(results) {
        results.remove(result)
        onScreen.remove(result)
        if (selected == result) selected = null
    }

    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) = synchronized(results) {
        for (r in results) {
            val p = onScreen.getOrPut(r) { ScreenPoint() }
            mapView.projectMapCenter(r, p)
            paints.drawMarker(canvas, p.x, p.y, r == selected)
        }
    }

    /**
     * True when [e] is near a result drawn on the map; the nearest is then [getTouchedResult].
     */
    fun isResultTouched(e: MotionEvent): Boolean = synchronized(results) {
        touched = onScreen.entries.filter { hypot(e.x - it.value.x, e.y - it.value.y) <= touchRadius }
            .minByOrNull { hypot(e.x - it.value.x, e.y - it.value.y) }?.key
        touched != null
    }

    fun getTouchedResult(): SearchResult? = touched
}
