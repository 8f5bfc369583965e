package com.miberen.mapapp

import android.app.Application
import android.graphics.Color
import android.location.Location
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.featureinfo2.TrackInfoFragment
import app.routedb.PlaceSearchIndex
import app.routedb.TrackManager
import geo.BoundingBox
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Track recording and the tracking service's values, fed by Robolectric's location manager.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackingTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val binder = bindTrackingService(app)

    /** Records three fixes 10 s apart, 111 m north each; the track's id. */
    private fun recordThreeFixes(): Long {
        val id = binder.startRecording()
        listOf(60.0, 60.001, 60.002).forEachIndexed { i, lat -> feed(app, lat, 10.0, i * 10) }
        binder.stopRecording()
        return id
    }

    @Test
    fun recordsThreeFixesIntoATrackWithItsLength() {
        val id = binder.startRecording()
        assertTrue(binder.stateValue and TrackingService.STATE_RECORDING != 0)
        feed(app, 60.0, 10.0, 0)
        feed(app, 60.001, 10.0, 10)
        feed(app, 60.002, 10.0, 20)
        binder.stopRecording()

        val tm = TrackManager.get(app)
        assertEquals(3, tm.getTrackPoints(id).size)
        val info = tm.getTrackInfo(id)!!
        assertEquals(222.6, info.length, 1.0)
        assertEquals(20_000L, info.duration)
        assertEquals(0, binder.stateValue and TrackingService.STATE_RECORDING)
        // the odometer: 20 m/s in the last 10 s, and the distance since the start
        assertEquals(11.1f, binder.speed, 0.2f)
        assertEquals(222.6f, binder.distance, 1f)
    }

    @Test
    fun searchFindsEveryTrackByItsName() {
        val tm = TrackManager.get(app)
        val north = tm.createTrack("Hike north", 0L)
        tm.addPoint(north, 0, Location("gps").apply { latitude = 61.0; longitude = 9.0 })
        tm.createTrack("Hike south", 0L)
        tm.createTrack("Bike", 0L)
        val group = PlaceSearchIndex.getInstance(app).search(app, "hike", BoundingBox.worldBounds(), null)
            .single { it.items.first().type == "Track" }
        assertEquals(listOf("Hike north", "Hike south"), group.items.map { it.label })
        assertEquals(61.0, group.items[0].latitude, 0.0)
        assertEquals(north, group.items[0].id)
    }

    @Test
    fun trackListListsTheRecordedTrackAndOpensItsDetails() {
        freshViewModelFactory()
        val id = recordThreeFixes()

        val list = Robolectric.buildActivity(com.miberen.mapapp.lists.TrackListActivity::class.java).setup().get()
        settle(250)
        val row = rows(list.recyclerView).first()
        fun text(id: Int) = row.findViewById<android.widget.TextView>(id).text.toString()
        assertEquals(TrackManager.get(app).getTrackInfo(id)!!.name, text(R.id.trackName))
        assertEquals("Track length 223 m", text(R.id.trackStats))
        assertEquals("20s", text(R.id.trackDuration))

        row.performClick()
        val details = shadowOf(list).nextStartedActivity
        assertEquals(id, details.getLongExtra("trackId", -1))
        val act = Robolectric.buildActivity(TrackDetailsFragmentActivity::class.java, details).setup().get()
        settle(250)
        assertEquals("223 m", act.findViewById<android.widget.TextView>(R.id.tv_distance).text.toString())
    }

    @Test
    fun mapShowsMyLocationTheRecordingAndTheFinishedTrack() {
        val map = openMap()
        shadowOf(Looper.getMainLooper()).idle()
        val id = binder.startRecording()
        feed(app, 60.0, 10.0, 0)
        feed(app, 60.001, 10.0, 10)
        val om = map.getOverlayManager()!!
        assertEquals(60.001, om.getMyLocationOverlay().getLocation()!!.latitude, 0.0)
        binder.stopRecording()
        settle(250)
        assertEquals(listOf(id), om.getTrackOverlay().getTrackIds().toList())

        // my location is drawn where the last fix is, and a tap there hits it
        val view = map.mapView as android.view.View
        map.mapView.execute(actions.ZoomToBoundsAction(map, BoundingBox(60.0011, 10.0002, 60.0009, 9.9998)))
        shadowOf(Looper.getMainLooper()).idle()
        val bmp = draw(view)
        val p = map.mapView.projectPoint(60.001, 10.0, geo.ScreenPoint(0f, 0f), true)!!
        // the dot below the callout that points at it
        assertEquals(0xFF1565C0.toInt(), bmp.getPixel(p.x.toInt(), (p.y + 3 * app.resources.displayMetrics.density).toInt()))
        val tap = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, p.x, p.y, 0)
        assertTrue(om.getMyLocationOverlay().isHit(tap))
    }

    @Test
    fun tapOnMyLocationOpensItsPanelWhichFollowsTheFixes() {
        val map = openMap()
        shadowOf(Looper.getMainLooper()).idle()
        feed(app, 60.0, 10.0, 0)
        map.mapView.execute(actions.ZoomToBoundsAction(map, BoundingBox(60.0002, 10.0002, 59.9998, 9.9998)))
        shadowOf(Looper.getMainLooper()).idle()
        draw(map.mapView as android.view.View)
        val p = map.mapView.projectPoint(60.0, 10.0, geo.ScreenPoint(0f, 0f), true)!!
        map.onSingleTapConfirmed(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, p.x, p.y, 0))
        settle(250)
        val panel = map.supportFragmentManager.fragments.filterIsInstance<app.featureinfo2.LocationPeekFragment>().single()
        fun text(id: Int) = panel.requireView().findViewById<android.widget.TextView>(id).text.toString()
        assertTrue(text(R.id.tv_coordinates).contains("60"))
        assertEquals("GPS", text(R.id.tv_time_altitude))
        // the panel hears the next fix from the service
        feed(app, 61.5, 10.0, 10)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(text(R.id.tv_coordinates).contains("61"))
    }

    @Test
    fun trackDrawnInItsStyleOpensItsPanelOnATap() {
        // Options -> track style: purple, 12 dp wide
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("pref_track_style_color", 0xFF8E24AA.toInt()).putInt("pref_track_style_line_width_int", 12).commit()
        val map = openMap()
        shadowOf(Looper.getMainLooper()).idle()
        val id = recordThreeFixes()
        map.mapView.execute(actions.ZoomToBoundsAction(map, BoundingBox(60.0025, 10.001, 59.9995, 9.999)))
        settle(250)
        val bmp = draw(map.mapView as android.view.View)
        val mid = map.mapView.projectPoint(60.0015, 10.0, geo.ScreenPoint(0f, 0f), true)!!
        assertEquals(0xFF8E24AA.toInt(), bmp.getPixel((mid.x + 4 * app.resources.displayMetrics.density).toInt(), mid.y.toInt()))
        // a touch beside the line between the first two points
        val p = map.mapView.projectPoint(60.0005, 10.0, geo.ScreenPoint(0f, 0f), true)!!
        map.onTouch(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, p.x + 5, p.y, 0))
        settle(250)
        val panel = map.supportFragmentManager.fragments.filterIsInstance<TrackInfoFragment>().single()
        fun text(v: Int) = panel.requireView().findViewById<android.widget.TextView>(v).text.toString()
        assertEquals(TrackManager.get(app).getTrackInfo(id)!!.name, text(R.id.tv_name))
        assertEquals("223 m", text(R.id.tv_distance))
        assertEquals("00:20 mm:ss", text(R.id.tv_duration))
    }

    /**
     * A track of five points 0.001° apart to the north-east, cropped from the track list: the map opens
     * with the trim box around it, whose north edge is dragged down to 60.0025.
     */
    private fun cropFromTheList(): Pair<Long, NorwayMapsActivity> {
        freshViewModelFactory()
        val tm = TrackManager.get(app)
        val id = tm.createTrack("Ridge", 0L)
        (0..4).forEach { tm.addPoint(id, 0, Location("gps").apply { latitude = 60.0 + it / 1000.0; longitude = 10.0 + it / 1000.0; time = it * 1000L }) }
        tm.finishTrack(id)
        val list = Robolectric.buildActivity(com.miberen.mapapp.lists.TrackListActivity::class.java).setup().visible().get()
        settle(250)
        rows(list.recyclerView)[list.getListViewModel().itemsLiveData.value!!.indexOfFirst { it.id == id }].performLongClick()
        settle()
        list.actionMode!!.menu.performIdentifierAction(200, 0)
        val map = openMap(shadowOf(list).nextStartedActivity)
        settle(250)
        assertNotNull(map.getOverlayManager()!!.getTrimBoxOverlay())
        val view = map.mapView as android.view.View
        draw(view)
        val edge = map.mapView.projectPoint(60.004, 10.002, geo.ScreenPoint(0f, 0f), true)!!
        val to = map.mapView.projectPoint(60.0025, 10.002, geo.ScreenPoint(0f, 0f), true)!!
        listOf(MotionEvent.ACTION_DOWN to edge, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to).forEach { (action, p) ->
            assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0)))
        }
        return id to map
    }

    @Test
    fun cropKeepsTheTrackPointsInsideTheDraggedBox() {
        val (id, map) = cropFromTheList()
        val bar = find(map.window.decorView, androidx.appcompat.widget.ActionBarContextView::class.java)!!
        find(bar, androidx.appcompat.widget.ActionMenuView::class.java)!!.menu.performIdentifierAction(1, 0)
        val tm = TrackManager.get(app)
        settle(5000) { tm.getTrackInfo(id)!!.length < 300 }
        assertEquals(listOf(60.0, 60.001, 60.002), tm.getTrackPoints(id).map { it.latitude })
        assertEquals(2 * 124.6, tm.getTrackInfo(id)!!.length, 1.0)
        // the map shows the track without its cut end and without the box
        settle(250)
        assertNull(map.getOverlayManager()!!.getTrimBoxOverlay())
        val bmp = draw(map.mapView as android.view.View)
        fun red(lat: Double) = map.mapView.projectPoint(lat, lat - 50.0, geo.ScreenPoint(0f, 0f), true)!!
            .let { bmp.getPixel(it.x.toInt(), it.y.toInt()) }.let { Color.red(it) > 200 && Color.green(it) < 80 }
        assertTrue(red(60.002))
        assertFalse(red(60.004))
    }

    @Test
    fun backLeavesTheTrackAsItWas() {
        val (id, map) = cropFromTheList()
        map.onBackPressedDispatcher.onBackPressed()
        settle(250)
        assertNull(map.getOverlayManager()!!.getTrimBoxOverlay())
        assertFalse(map.isFinishing)
        assertEquals(5, TrackManager.get(app).getTrackPoints(id).size)
    }
}
