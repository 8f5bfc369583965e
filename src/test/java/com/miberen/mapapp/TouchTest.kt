package com.miberen.mapapp

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.featureinfo2.FeatureInfoFragment
import app.featureinfo2.FeatureInfoSheet
import app.featureinfo2.SearchResultFragment
import app.featureinfo2.WaypointDetailFragment
import app.routedb.LayerManager
import app.routedb.PlaceDatabase
import dialogs.GroupPickerDialog
import geo.GeoPoint
import geo.ScreenPoint
import model.Waypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * Touches on the map (TileMapTouchHandler) and the panels they open, and the search bar.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TouchTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var map: NorwayMapsActivity
    private val view get() = map.mapView as View

    @Before
    fun startMap() {
        ModeChecker.setReady(app)
        map = openMap()
    }

    /** Runs the main thread for [ms] of its clock and lets background work finish. */
    private fun settle(ms: Long = 500) = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 10))
        Thread.sleep(30)
    }

    private fun touch(action: Int, p: ScreenPoint, down: Long) =
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0))

    private fun tap(p: ScreenPoint) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, p, down)
        touch(MotionEvent.ACTION_UP, p, down)
        settle()
    }

    private fun centerOn(lat: Double, lon: Double): ScreenPoint {
        map.mapView.centerOn(lat, lon)
        draw(view)
        return map.mapView.projectPoint(lat, lon, ScreenPoint(0f, 0f), true)!!
    }

    private fun panel() = map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")

    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString())

    @Test
    fun longPressMarksThePointAndShowsItsCoordinates() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.lng_clck", true).commit()
        map.mapController!!.onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(app), "mrkr.lng_clck")
        val p = centerOn(60.0, 10.0)
        touch(MotionEvent.ACTION_DOWN, p, SystemClock.uptimeMillis())
        settle(1500)

        val sheet = panel() as FeatureInfoSheet
        @Suppress("DEPRECATION")
        val gp = sheet.requireArguments().getParcelable<GeoPoint>("gp")!!
        assertEquals(60.0, gp.latitude, 1e-3)
        assertEquals(10.0, gp.longitude, 1e-3)
        val coords = CoordFormatFactory.fromDefaultPreferences(app).format(gp)
        assertEquals(coords, sheet.requireView().findViewById<TextView>(R.id.tv_coords).text.toString())
        assertTrue(map.getOverlayManager()!!.hasOverlay(25))
    }

    @Test
    fun tapOnAWaypointOpensItsPanelAgainAfterItClosedItselfAndBackClosesIt() {
        val id = PlaceDatabase.get(app).addWaypoint(Waypoint("Preikestolen", 58.986, 6.19, 1000L))
        map.onWaypointsSelected(PlaceDatabase.get(app).getWaypoints(longArrayOf(id)))
        val p = centerOn(58.986, 6.19)
        tap(p)
        // Share closes the panel; the next tap on the waypoint opens it again
        (panel() as WaypointDetailFragment).requireView().findViewById<View>(R.id.btShare).performClick()
        settle()
        assertNull(panel())
        tap(p)

        val sheet = panel() as WaypointDetailFragment
        assertEquals("Preikestolen", sheet.requireView().findViewById<TextView>(R.id.tvName).text.toString())
        map.onBackPressedDispatcher.onBackPressed()
        settle()
        assertNull(panel())
        assertFalse(map.isFinishing)
    }

    @Test
    fun tapOnALayerWithFeatureInfoListsWhatTheServerKnowsThere() {
        val cycling = LayerManager.getInstance(app).getLayerInfos(true, overlays = true)
            .single { it.className!!.endsWith("WaymarkedTrailsCyclingTiledOverlay") }
        map.onEventHandled(cycling, -1)
        tap(centerOn(60.6, 7.5))
        settle(1000)

        val rows = texts((panel() as FeatureInfoFragment).requireView())
        assertTrue(rows.toString(), rows.containsAll(listOf("bikingtrail", "Rallarvegen")))
    }

    @Test
    fun searchBarListsTheResultsShowsThePickedOneAndSearchesNearby() {
        PlaceDatabase.get(app).addWaypoint(Waypoint("Oslo harbour", 59.90, 10.74, 1000L))
        shadowOf(map).clickMenuItem(R.id.menu_search)
        val search = map.findViewById<SearchView>(R.id.search_view)
        search.setQuery("Oslo", true)
        settle(5000) { shadowOf(map).peekNextStartedActivity() != null }

        // the Android geocoder, Nominatim, Photon, a city and a waypoint: five groups in the results list
        val open = shadowOf(map).nextStartedActivity
        val list = Robolectric.buildActivity(SearchResultsActivity::class.java, open).setup().get()
        val groups = findList(list.window.decorView)
        assertEquals(listOf("Oslo, Oslo, Norge", "Oslo, Oslo, Norge", "Oslo", "Oslo", "Oslo harbour"),
            (0..4).map { (groups.expandableListAdapter.getChild(it, 0) as search.SearchResult).label })
        // the waypoint: group 4's first child, after four groups' header and child
        groups.performItemClick(null, 9, 0)
        shadowOf(map).receiveResult(open, android.app.Activity.RESULT_OK, shadowOf(list).resultIntent)
        settle()

        val sheet = panel() as SearchResultFragment
        assertEquals("Oslo harbour", sheet.requireView().findViewById<TextView>(R.id.tv_name).text.toString())

        // search nearby offers the search's results; the one picked there is shown
        sheet.requireView().findViewById<View>(R.id.bt_search_nearby).performClick()
        settle()
        val picker = map.supportFragmentManager.fragments.filterIsInstance<GroupPickerDialog>().single()
        findList(picker.dialog!!.window!!.decorView).performItemClick(null, 1, 0)
        settle()
        assertEquals("Oslo, Oslo, Norge", (panel() as SearchResultFragment).requireView().findViewById<TextView>(R.id.tv_name).text.toString())
    }

    private fun findList(v: View) = find(v, ExpandableListView::class.java)!!
}
