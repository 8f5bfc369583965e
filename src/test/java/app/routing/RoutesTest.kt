package app.routing

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import app.featureinfo2.RouteDetailsFragment
import geo.BoundingBox
import model.RouteBundle
import model.RouteInfo
import model.RouteInstruction
import android.widget.TextView
import app.routedb.RouteDatabase
import app.routedb.TrackManager
import com.miberen.mapapp.R
import com.miberen.mapapp.lists.RouteListActivity
import androidx.appcompat.app.AlertDialog
import android.os.Bundle
import dialogs.TrackDialogFragment
import org.robolectric.shadows.ShadowDialog
import R.FragmentLauncher
import R.MeasureValue
import R.UnitFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import androidx.preference.PreferenceManager
import app.listeners.TargetLineOverlay
import com.miberen.mapapp.bindTrackingService
import com.miberen.mapapp.draw
import com.miberen.mapapp.feed
import com.miberen.mapapp.freshViewModelFactory
import com.miberen.mapapp.openMap
import com.miberen.mapapp.rows
import com.miberen.mapapp.settle
import geo.ScreenPoint
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer
import androidx.test.core.app.ApplicationProvider
import R.GeoCalc
import feature.Polygon
import geo.GeoPoint
import geo.GeoPoint2
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.featureinfo2.WaypointDetailFragment
import app.routedb.PlaceDatabase
import android.widget.ListView
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.ItemListFragment
import com.miberen.mapapp.WaypointListFragmentActivity
import model.Waypoint
import org.json.JSONObject
import dialogs.SaveRouteDialogFragment
import java.net.URL
import org.robolectric.RobolectricTestRunner

/**
 * The route jobs: a route from a track, the list and the details panel, the corridor.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoutesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val ctx: Context = app
    private val calc = GeoCalc()

    @Before
    fun freshViewModels() = freshViewModelFactory()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun routeFromAThreePointTrackAndItsReverseAreListedWithNameAndLength() {
        val tm = TrackManager.get(app)
        val track = tm.createTrack("Ridge", 0L)
        val fixes = listOf(60.0 to 10.0, 60.001 to 10.002, 60.002 to 10.0)
        fixes.forEach { (lat, lon) -> tm.addPoint(track, 0, Location("gps").apply { latitude = lat; longitude = lon }) }
        tm.finishTrack(track)

        // the track panel's dialog makes the route, then the reversed one
        val map = openMap()
        for (choice in 0..1) {
            FragmentLauncher.launch(map, TrackDialogFragment().apply { arguments = Bundle().apply { putLong("track_id", track) } })
            settle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, choice, 0)
            settle()
        }

        val db = RouteDatabase.get(app)
        val (route, reversed) = db.queryRoutes("name LIKE ?", arrayOf("%'Ridge'"), "_id", null)
        assertEquals("Title 'Ridge'", route.name)
        assertEquals("Reversed 'Ridge'", reversed.name)
        // the route runs from the track's first to its last fix, the contour through all three
        assertEquals(listOf(fixes[0], fixes[2]), db.getRoutePoints(route.id)!!.map { it.latitude to it.longitude })
        assertEquals(fixes, db.getContourPoints(route.id)!!.map { it.latitude to it.longitude })
        assertEquals(listOf(fixes[2], fixes[0]), db.getRoutePoints(reversed.id)!!.map { it.latitude to it.longitude })
        assertEquals(fixes.reversed(), db.getContourPoints(reversed.id)!!.map { it.latitude to it.longitude })
        val length = calc.pathLength(db.getContourPoints(route.id)!!)
        assertEquals(length, route.distance, 0.01)
        assertEquals(length, reversed.distance, 0.01)

        // both are on the map, and the drawer's route list lists them, named, with their length
        assertEquals(setOf(route.id, reversed.id), map.getOverlayManager()!!.getRouteOverlay().getRouteIds().toSet())
        map.openRouteList()
        val list = Robolectric.buildActivity(RouteListActivity::class.java, shadowOf(map).nextStartedActivity).setup().visible().get()
        settle()
        val lengthText = app.getString(R.string.routeLengthFormat, UnitFormatter.formatDistance(length, MeasureValue()).format(app))
        val listed = rows(list.recyclerView).filter { text(it, R.id.subtitle).endsWith("'Ridge'") }
        assertEquals(setOf("Title 'Ridge'", "Reversed 'Ridge'"), listed.map { text(it, R.id.subtitle) }.toSet())
        assertEquals(listOf(lengthText, lengthText), listed.map { text(it, R.id.coords) })

        // a track without points yet makes no route, and the app does not crash
        val empty = tm.createTrack("Empty", 0L)
        val crashes = ArrayList<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        FragmentLauncher.launch(map, TrackDialogFragment().apply { arguments = Bundle().apply { putLong("track_id", empty) } })
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        settle()
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
        assertEquals(0, db.queryRoutes("name LIKE ?", arrayOf("%'Empty'"), "_id", null).size)
    }

    @Test
    fun detailsPanelShowsTheRouteFollowsARenameAndStartsIt() {
        StandInServer.start()
        val binder = bindTrackingService(app)
        val points = arrayListOf(GeoPoint(60.0, 10.0), GeoPoint(60.01, 10.0))
        val id = RouteDatabase.get(app).saveRouteBundle(RouteBundle(RouteInfo(-1L, "Lake trail"), BoundingBox.fromPoints(points), points))
        // a tap on the route in the list opens the map with the route in its corridor and its details
        val list = Robolectric.buildActivity(RouteListActivity::class.java).setup().visible().get()
        settle()
        rows(list.recyclerView).first { text(it, R.id.subtitle) == "Lake trail" }.performClick()
        val map = openMap(shadowOf(list).nextStartedActivity)
        settle()
        assertEquals(id, map.getOverlayManager()!!.getRouteOverlay().selectedRouteId)
        val panel = map.supportFragmentManager.fragments.filterIsInstance<RouteDetailsFragment>().single().requireView()
        assertEquals("Lake trail", text(panel, R.id.tv_name))
        assertEquals(UnitFormatter.formatDistance(calc.pathLength(points), MeasureValue()).format(app), text(panel, R.id.tv_distance))

        // renamed in the panel's edit dialog, the open panel shows the new name
        panel.findViewById<View>(R.id.bt_edit).performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.route_name)!!.setText("Lake loop")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("Lake loop", text(panel, R.id.tv_name))

        // Start follows the route: halfway along it, half of it is left
        panel.findViewById<View>(R.id.bt_start_route).performClick()
        settle()
        feed(app, 60.005, 10.0, 0)
        assertEquals(calc.pathLength(points) / 2, binder.remainingDistance, 5.0)
    }

    @Test
    fun routeDrawnOnTheMapIsSavedUnderTheGivenName() {
        val map = openMap()
        val touch = map.mapController!!
        touch.startRouteCreation()
        // each long press adds the pressed place
        touch.onLongPress(100f, 100f)
        touch.onLongPress(200f, 300f)
        val end = map.mapView.screenToWorld(200f, 300f, GeoPoint())!!
        touch.routeController!!.actionMode!!.menu.performIdentifierAction(2, 0)
        settle()
        assertFalse(touch.routeController!!.isActive())
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.findViewById<EditText>(R.id.route_name).setText("Drawn")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val db = RouteDatabase.get(app)
        val route = db.queryRoutes("name=?", arrayOf("Drawn"), null, null).single()
        val points = db.getRoutePoints(route.id)!!
        assertEquals(2, points.size)
        assertEquals(end.latitude, points[1].latitude, 1e-9)
    }

    @Test
    fun deletingARouteDeletesItsInstructions() {
        val db = RouteDatabase.get(app)
        val points = arrayListOf(GeoPoint(60.0, 10.0), GeoPoint(60.01, 10.0))
        val turn = RouteInstruction().apply { text = "Go north"; endIndex = 1 }
        val id = db.saveRouteBundle(RouteBundle(RouteInfo(-1L, "Short walk"), BoundingBox.fromPoints(points), points, null, listOf(turn)))
        assertEquals(1L, db.countInstructions(id))
        db.deleteRoutes(longArrayOf(id))
        assertEquals(0L, db.countInstructions(id))
    }

    @Test
    fun corridorAroundARouteCrossingNorthEnclosesIt() {
        // Legs of 100 m heading 350, 10 and 30 degrees: the route turns across north.
        val bearings = listOf(350.0, 10.0, 30.0)
        val points = arrayListOf(GeoPoint(60.0, 10.0))
        bearings.forEach { points.add(calc.destination(points.last(), 100.0, it, GeoPoint())) }
        val ring = (RouteOverlayFactory(ctx).createOverlay(points, 0, points.size - 1) as Polygon).points()
        // The corridor is 15 m wide: 3 m beside each leg's start, middle and end lies inside.
        bearings.forEachIndexed { i, b ->
            for (along in listOf(1.0, 50.0, 99.0)) for (side in listOf(-90.0, 90.0)) {
                val p = calc.destination(calc.destination(points[i], along, b, GeoPoint()), 3.0, b + side, GeoPoint())
                assertTrue("leg $i at $along m, side $side", inside(ring, p))
            }
        }
    }

    @Test
    fun gotoTargetDrawsTheLineFromTheFixToTheTarget() {
        val binder = bindTrackingService(app)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("map.lat", 60_005_000).putInt("map.lon", 10_000_000).putInt("map.zoom", 14).commit()
        val map = openMap()
        binder.startGoto(60.01, 10.0, "Cabin", -1L)
        feed(app, 60.0, 10.0, 0)
        val line = map.getOverlayManager()!!.getOverlay(30)
        assertTrue(line is TargetLineOverlay)
        val bmp = draw(map.mapView as View)
        val from = map.mapView.projectPoint(60.0, 10.0, ScreenPoint(0f, 0f), true)!!
        val to = map.mapView.projectPoint(60.01, 10.0, ScreenPoint(0f, 0f), true)!!
        // the dashes are orange (#FF6F00)
        val orange = (1..49).count { i ->
            val px = bmp.getPixel(from.x.toInt(), (from.y + (to.y - from.y) * i / 50).toInt())
            Color.red(px) > 200 && Color.green(px) in 80..140 && Color.blue(px) < 60
        }
        assertTrue(orange >= 10)
        binder.stopGoto()
        feed(app, 60.001, 10.0, 10)
        assertNull(map.getOverlayManager()!!.getOverlay(30))
    }

    /** The planner on [map] once it shows a calculated route. */
    private fun planner(map: com.miberen.mapapp.NorwayMapsActivity): View {
        var v: View? = null
        settle(5000) { v = map.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map")?.view; v?.let { text(it, R.id.tv_distance).isNotEmpty() } == true }
        return v!!
    }

    /** The stand-in routing service's answer for [points] ("lat,lon;lat,lon"). */
    private fun standInRoute(points: String) = JSONObject(URL(StandInServer.start() + "/api.exampleapp.example/route?points=$points").readText())

    @Test
    fun routeBetweenTwoListedWaypointsIsCalculatedDrawnSavedAndListed() {
        val places = PlaceDatabase.get(app)
        places.addWaypoint(Waypoint("Hut", 60.0, 10.0, 1000L))
        places.addWaypoint(Waypoint("Lake", 60.009, 10.0, 2000L))
        bindTrackingService(app)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("map.lat", 60_004_500).putInt("map.lon", 10_000_000).putInt("map.zoom", 15).commit()
        // the waypoint list with Route between (WaypointListFragment): both picked, then its action 12
        val list = Robolectric.buildActivity(WaypointListFragmentActivity::class.java).setup().visible().get()
        settle()
        rows(list.findViewById<ListView>(R.id.list)).forEach { it.findViewById<View>(R.id.photo).performClick() }
        settle()
        val frag = list.supportFragmentManager.fragments.single()
        (ItemListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode)
            .menu.performIdentifierAction(12, 0)
        val map = openMap(shadowOf(list).nextStartedActivity)
        val planner = planner(map)
        val answer = standInRoute("60.009,10.0;60.0,10.0")
        val length = app.getString(R.string.routeLengthFormat, UnitFormatter.formatDistance(answer.getDouble("distance"), MeasureValue()).format(app))
        assertEquals(length + ", " + UnitFormatter.formatDuration(answer.getLong("time"), null).format(app), text(planner, R.id.tv_distance))
        // the start is named by reverse geocoding
        val place = JSONObject(URL(StandInServer.start() + "/nominatim.openstreetmap.org/reverse?lat=60.0&lon=10.0").readText()).getString("display_name")
        assertTrue(settle(3000) { text(planner, R.id.tv_name).startsWith(place) })
        // drawn in the route colour between the two
        val mid = map.mapView.projectPoint(60.0045, 10.0, ScreenPoint(0f, 0f), true)!!
        assertEquals(app.getColor(R.color.routeLine), draw(map.mapView as View).getPixel(mid.x.toInt(), mid.y.toInt()))

        planner.findViewById<View>(R.id.bt_save).performClick()
        settle()
        (map.supportFragmentManager.fragments.filterIsInstance<SaveRouteDialogFragment>().single().dialog as android.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val saved = RouteDatabase.get(app).queryRoutes("name = ?", arrayOf(app.getString(R.string.defaultRouteName)), null, null).single()
        assertEquals("online" to "car", saved.provider to saved.profile)
        map.openRouteList()
        val routes = Robolectric.buildActivity(RouteListActivity::class.java, shadowOf(map).nextStartedActivity).setup().visible().get()
        settle()
        assertEquals(length, text(rows(routes.recyclerView).single { text(it, R.id.subtitle) == saved.name }, R.id.coords))
    }

    @Test
    fun theWaypointPanelsRouteButtonPlansFromTheKnownLocationAndBackClosesThePlanner() {
        val id = PlaceDatabase.get(app).addWaypoint(Waypoint("Cabin", 60.02, 10.0, 1000L))
        bindTrackingService(app)
        val map = openMap()
        feed(app, 60.0, 10.0, 0)
        map.onWaypointsSelected(PlaceDatabase.get(app).getWaypoints(longArrayOf(id)))
        map.mapController!!.showWaypointInfo(id)
        settle()
        val panel = map.supportFragmentManager.fragments.filterIsInstance<WaypointDetailFragment>().single()
        panel.requireView().findViewById<View>(R.id.btRoute).performClick()
        val answer = standInRoute("60.0,10.0;60.02,10.0")
        assertTrue(text(planner(map), R.id.tv_distance).startsWith(app.getString(R.string.routeLengthFormat,
            UnitFormatter.formatDistance(answer.getDouble("distance"), MeasureValue()).format(app))))
        assertTrue(map.getOverlayManager()!!.hasOverlay(14))

        map.onBackPressedDispatcher.onBackPressed()
        settle()
        assertNull(map.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map"))
        assertFalse(map.getOverlayManager()!!.hasOverlay(14))
    }

    /** Even-odd ray test of [p] against the closed [ring]. */
    private fun inside(ring: List<GeoPoint2>, p: GeoPoint2): Boolean {
        var c = false
        var j = ring.size - 1
        for (i in ring.indices) {
            val a = ring[i]
            val b = ring[j]
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude) &&
                p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude
            ) c = !c
            j = i
        }
        return c
    }
}
