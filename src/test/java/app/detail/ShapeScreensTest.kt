package app.detail

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ActionMenuView
import androidx.test.core.app.ApplicationProvider
import android.graphics.Canvas
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.listeners.GeoDataOverlay
import app.listeners.MapOverlay
import com.miberen.mapapp.ArrayResIds
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.shapes.EditGDObjectStylePropertiesWithMapActivity
import geo.ScreenPoint
import palette.ColorArrayIds
import app.routedb.ShapeStore
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.R
import com.miberen.mapapp.find
import com.miberen.mapapp.mapAfterLicence
import com.miberen.mapapp.settle
import com.miberen.mapapp.shapes.ShapeDetailsActivity
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import com.miberen.mapapp.view.LabelAndValueView
import dialogs.AppSettings
import dialogs.DbItemFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShapeScreensTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun save(name: String) = ShapeStore.get(ctx).saveFeatureCollection(
        GeoJsonReader(ctx).parseString(ctx, ShapeFilesTest.SAMPLE), name
    )

    @Test
    fun listOpensDetailsRenamesSharesAndDeletes() {
        val id = save("Lakes")
        val act = Robolectric.buildActivity(ShapeListFragmentActivity::class.java).setup().visible().get()
        val frag = act.supportFragmentManager.fragments.first() as ShapeListFragment
        val adapter = { frag.listView.adapter as com.miberen.mapapp.ui.ShapeListAdapter? }
        settle(5000) { adapter()?.getItemById(id) != null }
        val row = { adapter()!!.getView(adapter()!!.findPositionById(id), null, frag.listView) }

        row().performClick()
        val details = shadowOf(act).nextStartedActivity
        assertEquals(ShapeDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(id, details.getLongExtra("shapeId", 0))

        // long press selects and starts the action mode; its items act on the selection
        row().performLongClick()
        val menu = { find(find(act.window.decorView, androidx.appcompat.widget.ActionBarContextView::class.java)!!, ActionMenuView::class.java)!!.menu }
        menu().performIdentifierAction(201, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val dlg = frag.childFragmentManager.fragments.filterIsInstance<AppSettings>().first().dialog as AlertDialog
        find(dlg.window!!.decorView, EditText::class.java)!!.setText("Big lakes")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(5000) { adapter()?.getItemById(id)?.name == "Big lakes" }
        assertEquals("Big lakes", ShapeStore.get(ctx).getItemsByIds(longArrayOf(id)).first().name)

        row().performLongClick()
        menu().performIdentifierAction(4, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val share = act.supportFragmentManager.fragments.filterIsInstance<DbItemFragment>().first().dialog as AlertDialog
        share.listView.performItemClick(null, 1, 1)
        var sent: Intent? = null
        settle(5000) { shadowOf(act).nextStartedActivity?.also { sent = it } != null }
        assertEquals(Intent.ACTION_SEND, sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val kml = File(ctx.cacheDir, "export/Shape_$id.kml")
        assertTrue(kml.readText().contains("<Placemark>"))

        menu().performIdentifierAction(2, 0)
        shadowOf(Looper.getMainLooper()).idle()
        settle(5000) { adapter()?.getItemById(id) == null }
        assertTrue(ShapeStore.get(ctx).getItemsByIds(longArrayOf(id)).isEmpty())
    }

    @Test
    fun showOnMapOpensTheMapOnTheShape() {
        StandInServer.start()
        val id = save("Fjord")
        // the drawer's shapes entry opens the list
        val home = mapAfterLicence()
        val drawer = home.findViewById<android.widget.ListView>(ViewIds.drawerList)
        val entry = (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as? com.miberen.mapapp.NavigationDrawerFragment.DrawerItem)?.title == ctx.getString(R.string.shapes) }
        drawer.performItemClick(drawer.adapter.getView(entry, null, drawer), entry, 0)
        settle(5000) { shadowOf(home).peekNextStartedActivity() != null }
        val act = Robolectric.buildActivity(ShapeListFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().visible().get()
        val frag = act.supportFragmentManager.fragments.first() as ShapeListFragment
        val adapter = { frag.listView.adapter as com.miberen.mapapp.ui.ShapeListAdapter? }
        settle(5000) { adapter()?.getItemById(id) != null }
        adapter()!!.getView(adapter()!!.findPositionById(id), null, frag.listView).performLongClick()
        find(find(act.window.decorView, androidx.appcompat.widget.ActionBarContextView::class.java)!!, ActionMenuView::class.java)!!
            .menu.performIdentifierAction(1, 0)

        // the map reads the shape before its first layout, as it does on a device
        val opened = Robolectric.buildActivity(com.miberen.mapapp.NorwayMapsActivity::class.java, shadowOf(act).nextStartedActivity).create()
        val map = opened.get()
        settle(5000) { map.mapView.viewOverlays.any { it is GeoDataOverlay } }
        opened.start().postCreate(null).resume().visible()
        settle()
        val c = map.mapView.getMapCenter()
        assertEquals(60.75, c.latitude, 0.01)
        assertEquals(10.75, c.longitude, 0.01)
        // and zoomed to it: the shape's box (59-62.5 N, 9-12.5 E) is on the screen and fills half of it one way
        val v = map.mapView as View
        val nw = map.mapView.projectPoint(62.5, 9.0, ScreenPoint(), true)!!
        val se = map.mapView.projectPoint(59.0, 12.5, ScreenPoint(), true)!!
        assertTrue(nw.x >= 0 && nw.y >= 0 && se.x <= v.width && se.y <= v.height)
        assertTrue(maxOf((se.x - nw.x) / v.width, (se.y - nw.y) / v.height) > 0.5f)
    }

    @Test
    fun styleEditorChangesAreStored() {
        StandInServer.start()
        val id = save("Marsh")
        val details = Robolectric.buildActivity(ShapeDetailsActivity::class.java, Intent(ctx, ShapeDetailsActivity::class.java).putExtra("shapeId", id))
            .setup().visible().get()
        shadowOf(details).clickMenuItem(1)
        val ctl = Robolectric.buildActivity(EditGDObjectStylePropertiesWithMapActivity::class.java, shadowOf(details).nextStartedActivity).setup().visible()
        val act = ctl.get()
        settle(5000) { act.supportFragmentManager.findFragmentById(R.id.style_container)?.view?.findViewById<View>(ViewIds.container_marker)?.visibility == View.VISIBLE }
        val marker = act.findViewById<View>(ViewIds.container_marker)
        assertEquals(View.GONE, act.findViewById<View>(ViewIds.container_area).visibility)
        fun pick(rv: Int) = act.findViewById<RecyclerView>(rv).let { it.measure(0, 0); it.layout(0, 0, 1000, 100); it.getChildAt(0).performClick() }
        pick(ViewIds.recyclerview_marker_color)

        // a tap on the map selects the feature under it: the second polygon of the multi-polygon
        val map = act.getMapFragment().view as ScreenTileMapView2
        map.viewOverlays.forEach { it.draw(Canvas(), map, MapOverlay.DrawTarget.MapView, null) }
        fun tap(lat: Double, lon: Double) = map.projectPoint(lat, lon, ScreenPoint(), true)!!.let {
            act.getMapFragment().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, it.x, it.y, 0))
        }
        assertTrue(tap(62.2, 12.3))
        assertEquals(View.GONE, marker.visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(ViewIds.container_area).visibility)
        pick(ViewIds.recyclerview_fill_color)
        assertTrue(tap(60.1, 10.5))
        assertEquals(View.VISIBLE, marker.visibility)

        ctl.pause()
        val fc = ShapeStore.get(ctx).loadFeatureCollection(ctx, id)!!
        assertEquals(ctx.resources.getIntArray(ArrayResIds.palette)[0] and 0xffffff, fc.points()[0].color and 0xffffff)
        assertEquals(ctx.resources.getIntArray(ColorArrayIds.fillPalette)[0] and 0xffffff, fc.multiPolygons()[0].fillColor and 0xffffff)
    }

    @Test
    fun detailsShowCountsAndBounds() {
        val id = save("Hills")
        val act = Robolectric.buildActivity(ShapeDetailsActivity::class.java, Intent(ctx, ShapeDetailsActivity::class.java).putExtra("shapeId", id))
            .setup().visible().get()
        fun value(viewId: Int) = act.findViewById<LabelAndValueView>(viewId).valueText.toString()
        settle(5000) { act.findViewById<LabelAndValueView?>(R.id.label_feature_points)?.valueText?.isNotEmpty() == true }
        assertEquals("Hills", act.findViewById<android.widget.TextView>(R.id.label_name).text.toString())
        assertEquals(listOf("1", "1", "1", "1", "4"), listOf(R.id.label_feature_points, R.id.label_feature_line_strings,
            R.id.label_feature_polygons, R.id.label_feature_multi_polygons, R.id.label_feature_linear_rings).map { value(it) })
        val bounds = value(R.id.label_bounds)
        assertTrue(bounds, bounds.contains("62.5") && bounds.contains("59"))
        assertFalse(bounds.contains("NaN"))
    }
}
