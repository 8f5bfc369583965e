package com.miberen.mapapp.lists

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.map.layers.WaypointOverlay
import app.routedb.PlaceDatabase
import app.routedb.PlaceSearchIndex
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.AppLimits
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.draw
import com.miberen.mapapp.find
import com.miberen.mapapp.NorwayMapsActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.freshViewModelFactory
import com.miberen.mapapp.openMap
import com.miberen.mapapp.rows
import com.miberen.mapapp.settle
import geo.BoundingBox
import geo.ScreenPoint
import model.Waypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The waypoint jobs: add, list, sort, edit, delete, pick, map and search.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WaypointsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db get() = PlaceDatabase.get(ctx)

    @Before
    fun freshViewModels() = freshViewModelFactory()

    private fun store(name: String, lat: Double, lon: Double, time: Long = 1000L) =
        db.addWaypoint(Waypoint(name, lat, lon, time))

    /** Fills the add screen and saves; true when it closed. */
    private fun addFromCoordinates(name: String, lat: String, lon: String): Activity {
        val act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.wp_name).setText(name)
        act.findViewById<EditText>(R.id.wp_lat).setText(lat)
        act.findViewById<EditText>(R.id.wp_lon).setText(lon)
        act.findViewById<View>(R.id.bt_save).performClick()
        return act
    }

    private fun names(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.subtitle).text.toString() }

    private fun openList(intent: Intent? = null) =
        Robolectric.buildActivity(WaypointListActivity::class.java, intent).setup().visible().get().also { settle() }

    @Test
    fun twoWaypointsAddedFromCoordinatesAreListedInTheChosenOrder() {
        assertTrue(addFromCoordinates("Besseggen", "61.50", "8.73").isFinishing)
        Thread.sleep(5)
        assertTrue(addFromCoordinates("Trolltunga", "60.124", "6.740").isFinishing)

        // the drawer's entry opens the list
        val map = openMap()
        map.openWaypointList()
        val list = openList(shadowOf(map).nextStartedActivity)
        val rv = list.recyclerView
        // newest first, then by name as chosen in the sort menu
        assertEquals(listOf("Trolltunga", "Besseggen"), names(rv))
        shadowOf(list).clickMenuItem(132)
        settle()
        assertEquals(listOf("Besseggen", "Trolltunga"), names(rv))
        val wp = db.query(null, null).first { it.name == "Trolltunga" }
        assertEquals(60.124, wp.latitude, 0.0)
        assertEquals(6.740, wp.longitude, 0.0)
    }

    @Test
    fun emptyNameAndBadCoordinatesAreRefusedAndTheFreeLimitHolds() {
        val act = addFromCoordinates("  ", "60", "6")
        assertFalse(act.isFinishing)
        assertNotNull(act.findViewById<EditText>(R.id.wp_name).error)
        assertFalse(addFromCoordinates("North", "91", "6").isFinishing)
        assertEquals(0L, db.getCount())

        repeat(AppLimits.MAX_WAYPOINTS) { store("wp$it", 60.0, 10.0) }
        assertFalse(addFromCoordinates("one more", "60", "6").isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(AppLimits.MAX_WAYPOINTS.toLong(), db.getCount())
    }

    @Test
    fun aPointPickedOnTheMapIsSavedUnderTheGivenName() {
        val picked = Waypoint("", 61.2, 9.8, 7000L).apply { altitude = 850.0 }
        val act = Robolectric.buildActivity(AddWaypointFromMapActivity::class.java,
            Intent(ctx, AddWaypointFromMapActivity::class.java).putExtra("wp", picked)).setup().get()
        act.findViewById<View>(R.id.bt_save).performClick()
        assertFalse(act.isFinishing)
        act.findViewById<EditText>(R.id.wp_name).setText("Cabin")
        act.findViewById<View>(R.id.bt_save).performClick()
        assertTrue(act.isFinishing)
        val wp = db.query(null, null).single()
        assertEquals("Cabin", wp.name)
        assertEquals(61.2 to 850.0, wp.latitude to wp.altitude)
    }

    @Test
    fun editSavesNameAndDescription() {
        val id = store("Old", 60.0, 10.0)
        val act = Robolectric.buildActivity(EditWaypointActivity::class.java,
            Intent(ctx, EditWaypointActivity::class.java).putExtra("wpId", id)).setup().get()
        assertEquals("Old", act.findViewById<EditText>(R.id.wp_name).text.toString())
        act.findViewById<EditText>(R.id.wp_name).setText("New")
        act.findViewById<EditText>(R.id.wp_desc).setText("by the lake")
        act.findViewById<View>(R.id.bt_save).performClick()
        assertTrue(act.isFinishing)
        val wp = db.getWaypoint(id)!!
        assertEquals("New" to "by the lake", wp.name to wp.description)
        assertEquals(60.0, wp.latitude, 0.0)
    }

    @Test
    fun deleteAfterConfirmation() {
        val keep = store("Keep", 60.0, 10.0, 1000)
        store("Drop", 61.0, 10.0, 2000)
        val list = openList()
        val rv = list.recyclerView
        assertEquals(listOf("Drop", "Keep"), names(rv))
        rv.getChildAt(0).performLongClick()
        settle()
        assertNotNull(list.actionMode)
        assertTrue(list.actionMode!!.menu.findItem(2).isVisible)
        list.actionMode!!.menu.performIdentifierAction(2, 0)
        settle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf(keep), db.query(null, null).map { it.id })
        assertEquals(listOf("Keep"), names(rv))
        assertNull(list.actionMode)
    }

    @Test
    fun exportWritesTheCheckedWaypointsAsGpx() {
        store("Keep", 60.5, 10.25)
        val list = openList()
        names(list.recyclerView)
        list.recyclerView.getChildAt(0).performLongClick()
        settle()
        list.actionMode!!.menu.performIdentifierAction(212, 0)
        settle()
        val dialog = list.supportFragmentManager.fragments.filterIsInstance<dialogs.DbItemFragment>().single().dialog
        (dialog as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        settle(1000)
        val gpx = java.io.File(ctx.cacheDir, "export/Keep.gpx").readText()
        assertTrue(gpx.contains("<name>Keep</name>"))
        assertTrue(gpx.contains("lat=\"60.5"))
    }

    @Test
    fun foldersOpenInPlaceAndGoWithTheirWaypoints() {
        val folder = db.addWaypoint(PlaceDatabase.createFolder(ctx, "Trips"))
        store("Top", 60.0, 10.0)
        val inner = db.addWaypoint(Waypoint("Inner", 61.0, 10.0, 500L).apply { folderId = folder })
        val list = openList()
        val rv = list.recyclerView
        assertEquals(listOf("Trips", "Top"), names(rv))
        rv.getChildAt(0).performClick()
        settle()
        assertEquals(listOf("Inner"), names(rv))
        list.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(listOf("Trips", "Top"), names(rv))
        // selecting the folder selects what it holds, and the confirmed delete takes both
        rv.getChildAt(0).performLongClick()
        settle()
        assertEquals(setOf(inner), list.getListViewModel().checkedChildIds)
        list.onDialogResult(ItemListActivity.ACTION_DELETE, null)
        settle()
        assertEquals(listOf("Top"), db.query(null, null).map { it.name })
        assertEquals(listOf("Top"), names(rv))
    }

    @Test
    fun showOnMapDrawsTheWaypoints() {
        val a = store("A", 60.0, 10.0)
        val b = store("B", 60.1, 10.2)
        val map = openMap(Intent(ctx, NorwayMapsActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids").putExtra("wps_ids", longArrayOf(a, b)))
        settle()
        val overlay = map.getOverlayManager()!!.getOverlay(2) as WaypointOverlay
        assertEquals(listOf(a, b), overlay.getWaypointList().map { it.id })
        val bmp = draw(map.mapView as View)
        val p = map.mapView.projectPoint(60.0, 10.0, ScreenPoint(0f, 0f), true)!!
        val px = bmp.getPixel(p.x.toInt(), p.y.toInt())
        // the default icon is green
        assertTrue(Color.green(px) > 120 && Color.red(px) < 100)
        assertEquals(a, overlay.findWaypointAt(p.x, p.y)?.id)
        // a focused waypoint that is removed leaves the map
        overlay.focusedWaypoint = overlay.getWaypointList().single { it.id == a }
        overlay.removeWaypointIds(listOf(a))
        val after = draw(map.mapView as View).getPixel(p.x.toInt(), p.y.toInt())
        assertFalse(Color.green(after) > 120 && Color.red(after) < 100)
    }

    @Test
    fun theMapFollowsAWaypointRenamedInTheEditorAndOneDeletedInTheList() {
        val a = store("A", 60.0, 10.0, 1000)
        val b = store("B", 60.1, 10.2, 2000)
        val map = openMap()
        map.onWaypointsSelected(db.getWaypoints(longArrayOf(a, b)))
        val edit = Robolectric.buildActivity(EditWaypointActivity::class.java,
            Intent(ctx, EditWaypointActivity::class.java).putExtra("wpId", a)).setup().get()
        edit.findViewById<EditText>(R.id.wp_name).setText("Hut")
        edit.findViewById<View>(R.id.bt_save).performClick()
        val list = openList()
        names(list.recyclerView)
        list.recyclerView.getChildAt(0).performLongClick()
        settle()
        list.actionMode!!.menu.performIdentifierAction(2, 0)
        settle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf("Hut"), map.getWaypointOverlay()!!.getWaypointList().map { it.name })
    }

    @Test
    fun measureJoinsTheCheckedWaypointsInTheListsOrderAndShowsTheLength() {
        // listed newest first: A, B, C; the path A-B-C has two legs of about 1.1 km
        store("B", 60.01, 10.0, 2000)
        store("A", 60.0, 10.0, 3000)
        store("C", 60.01, 10.02, 1000)
        val list = openList()
        val rv = list.recyclerView
        assertEquals(listOf("A", "B", "C"), names(rv))
        rv.getChildAt(0).performLongClick()
        settle()
        rv.getChildAt(1).performClick()
        rv.getChildAt(2).performClick()
        settle()
        assertTrue(list.actionMode!!.menu.findItem(211).isVisible)
        list.actionMode!!.menu.performIdentifierAction(211, 0)
        val map = openMap(shadowOf(list).nextStartedActivity)
        settle()
        val legs = FloatArray(1).let { d ->
            android.location.Location.distanceBetween(60.0, 10.0, 60.01, 10.0, d)
            val ab = d[0]
            android.location.Location.distanceBetween(60.01, 10.0, 60.01, 10.02, d)
            ab + d[0]
        }
        val bar = find(map.window.decorView, androidx.appcompat.widget.ActionBarContextView::class.java)!!
        assertEquals(String.format(java.util.Locale.US, "%.2f km", legs / 1000), bar.subtitle.toString())
        // closing the mode takes the path off the map
        assertTrue(map.getOverlayManager()!!.hasOverlay(13))
        bar.findViewById<View>(androidx.appcompat.R.id.action_mode_close_button).performClick()
        assertFalse(map.getOverlayManager()!!.hasOverlay(13))
    }

    @Test
    fun thePanelPinsEditsAndClosesAWaypoint() {
        val id = db.addWaypoint(Waypoint("Hut", 60.0, 10.0, 1000L).apply { altitude = 1200.0 })
        val map = openMap()
        map.onWaypointsSelected(db.getWaypoints(longArrayOf(id)))
        map.mapController!!.showWaypointInfo(id)
        settle()
        val panel = map.supportFragmentManager.fragments.filterIsInstance<app.featureinfo2.WaypointDetailFragment>().single()
        val v = panel.requireView()
        assertEquals("Hut", v.findViewById<TextView>(R.id.tvName).text.toString())
        assertTrue(v.findViewById<TextView>(R.id.tvElevation).text.contains("1200"))
        v.findViewById<View>(R.id.btPinned).performClick()
        settle()
        assertTrue(db.getWaypoint(id)!!.isPinned)
        v.findViewById<View>(R.id.btPinned).performClick()
        settle()
        v.findViewById<View>(R.id.ivIcon).performClick()
        assertEquals(id, shadowOf(map).nextStartedActivity.getLongExtra("wpId", -1))
        // closing an unpinned waypoint's panel takes it off the map
        settle()
        map.mapController!!.showWaypointInfo(id)
        settle()
        val again = map.supportFragmentManager.fragments.filterIsInstance<app.featureinfo2.WaypointDetailFragment>().single()
        again.requireView().findViewById<View>(R.id.btClose).performClick()
        settle()
        assertFalse(map.getOverlayManager()!!.hasOverlay(2))
    }

    @Test
    fun searchFindsAWaypointByName() {
        val id = store("Preikestolen", 58.986, 6.190)
        store("Trolltunga", 60.124, 6.740)
        val group = PlaceSearchIndex.getInstance(ctx).search(ctx, "preike", BoundingBox.worldBounds(), null).single()
        val r = group.items.single()
        assertEquals("Preikestolen", r.label)
        assertEquals(1 to id, r.itemType to r.id)
        assertEquals(58.986, r.latitude, 0.0)
    }

    @Test
    fun thePickerReturnsTheChosenIds() {
        store("Hut", 60.0, 10.0)
        val lake = store("Lake", 61.0, 10.0)
        val picker = Robolectric.buildActivity(com.miberen.mapapp.WaypointListFragmentActivity::class.java,
            Intent(ctx, com.miberen.mapapp.WaypointListFragmentActivity::class.java).putExtra("req_code", 1)).setup().visible().get()
        settle()
        val rows = rows(picker.findViewById<android.widget.ListView>(R.id.list))
        assertEquals(listOf("Hut", "Lake"), rows.map { it.findViewById<TextView>(R.id.subtitle).text.toString() })
        // a tap on the icon picks the row; the action mode's entry 20 returns the pick
        rows[1].findViewById<View>(R.id.photo).performClick()
        settle()
        val frag = picker.supportFragmentManager.fragments.single()
        val mode = com.miberen.mapapp.ItemListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }
            .get(frag) as androidx.appcompat.view.ActionMode
        mode.menu.performIdentifierAction(20, 0)
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(listOf(lake), shadowOf(picker).resultIntent.getLongArrayExtra("wps_ids")!!.toList())
    }

    @Test
    fun thePointPanelSharesItsUnsavedPoint() {
        val map = openMap()
        map.mapController!!.showGeoPointInfo(geo.GeoPoint(60.5, 10.25))
        settle()
        map.findViewById<View>(R.id.bt_share).performClick()
        settle()
        val dialog = map.supportFragmentManager.fragments.filterIsInstance<dialogs.DbItemFragment>().single().dialog
        (dialog as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        settle(1000)
        val gpx = java.io.File(ctx.cacheDir, "export").listFiles()!!.single { it.name.endsWith(".gpx") }.readText()
        assertTrue(gpx.contains("lat=\"60.5"))
        assertEquals(0L, db.getCount())
    }
}
