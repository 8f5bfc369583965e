package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.StandInServer
import java.io.File

/**
 * The start (licence, consent) and the map screen with tiles from the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenTest {

    @Before
    fun server() {
        StandInServer.start()
    }

    private lateinit var controller: org.robolectric.android.controller.ActivityController<NorwayMapsActivity>

    /** Starts the app as a new user does: the licence, then the map. */
    private fun startMap(): NorwayMapsActivity {
        val start = acceptLicence()
        settle(500)
        val next = shadowOf(start).nextStartedActivity
        assertEquals(NorwayMapsActivity::class.java.name, next.component!!.className)
        controller = Robolectric.buildActivity(NorwayMapsActivity::class.java, next).setup().visible()
        return controller.get()
    }

    /** Draws the map view until its tiles are in: the first draw requests them. */
    private fun render(act: NorwayMapsActivity): Bitmap {
        val view = act.mapView as android.view.View
        repeat(3) {
            draw(view)
            settle(1000)
        }
        return draw(view)
    }

    private fun tileFile(x: Long, y: Long, z: Int) =
        File(ModeChecker.getCacheDirectory(ApplicationProvider.getApplicationContext()), "noTopo/$z/$x/$y.png")

    @Test
    fun startShowsLicenceThenMapWithTilesFromTheServer() {
        val start = Robolectric.buildActivity(MapAppStartActivity2::class.java).setup().get()
        assertNotNull(start.supportFragmentManager.findFragmentByTag("lic"))
        assertEquals(null, shadowOf(start).nextStartedActivity)

        val map = startMap()
        val bmp = render(map)
        val center = bmp.getPixel(bmp.width / 2, bmp.height / 2)
        // the stand-in's tiles of the first base layer (the topographic map of Norway) are green,
        // the empty map grey: the center and the partly visible corner tiles are drawn
        for (p in listOf(center, bmp.getPixel(2, 2), bmp.getPixel(bmp.width - 3, bmp.height - 3))) {
            assertTrue(android.graphics.Color.green(p) > android.graphics.Color.red(p))
        }
        val tile = map.mapView.getMapCenter().let { c ->
            projection.DefaultSampler().lonLatToTile(c.longitude, c.latitude, map.mapView.zoomLevel, 256, geo.TileRange(), true)
        }
        assertNotNull(BitmapFactory.decodeFile(tileFile(tile.x, tile.y, map.mapView.zoomLevel).path))
        // the consent of the flavour is asked once
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(map).contains("consent.result"))
    }

    @Test
    fun closingTheLicenceEndsTheAppAndAcceptingItIsKept() {
        val start = Robolectric.buildActivity(MapAppStartActivity2::class.java).setup().get()
        start.findViewById<android.view.View>(ViewIds.btnClose).performClick()
        assertTrue(start.isFinishing)
        assertFalse(ModeChecker.isReady(start.application))
        startMap()
        assertTrue(ModeChecker.isReady(ApplicationProvider.getApplicationContext()))
        val again = Robolectric.buildActivity(MapAppStartActivity2::class.java).setup().get()
        settle(500)
        assertEquals(null, again.supportFragmentManager.findFragmentByTag("lic"))
        assertEquals(NorwayMapsActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun zoomButtonsChangeTheLevelAndThePositionIsKept() {
        val map = startMap()
        val z = map.mapView.zoomLevel
        map.findViewById<android.view.View>(R.id.zoomIn).performClick()
        settle(600)
        assertEquals(z + 1, map.mapView.zoomLevel)
        map.findViewById<android.view.View>(R.id.zoomOut).performClick()
        settle(600)
        map.findViewById<android.view.View>(R.id.zoomOut).performClick()
        settle(600)
        assertEquals(z - 1, map.mapView.zoomLevel)
        // a drag to the right moves the map west
        val view = map.mapView as android.view.View
        val lon = map.mapView.getMapCenter().longitude
        val t = android.os.SystemClock.uptimeMillis()
        for ((action, x) in listOf(android.view.MotionEvent.ACTION_DOWN to 300f, android.view.MotionEvent.ACTION_MOVE to 400f, android.view.MotionEvent.ACTION_UP to 400f)) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, 500f, 0))
        }
        assertTrue(map.mapView.getMapCenter().longitude < lon)
        map.mapView.centerOn(63.4, 10.4)
        controller.pause()
        val prefs = PreferenceManager.getDefaultSharedPreferences(map)
        assertEquals(63_400_000, prefs.getInt("map.lat", 0))
        assertEquals(z - 1, prefs.getInt("map.zoom", 0))
    }

    @Test
    fun menu2007ShowsNorwayAnd2008CachesTheCompactArea() {
        val map = startMap()
        settle(1500) // the base layer reads its tile service first
        shadowOf(map).clickMenuItem(2007)
        val norway = BoundsPresets.normalBounds
        assertEquals(norway.center().latitude, map.mapView.getMapCenter().latitude, 1e-6)
        assertTrue(map.mapView.zoomLevel in 3..6)

        shadowOf(map).clickMenuItem(2008)
        settle(4000)
        val compact = BoundsPresets.compactBounds
        assertEquals(compact.center().longitude, map.mapView.getMapCenter().longitude, 1e-6)
        for (z in 0..6) {
            val t = projection.DefaultSampler().lonLatToTile(compact.west, compact.north, z, 256, geo.TileRange(), true)
            assertTrue("zoom $z", tileFile(t.x, t.y, z).isFile)
        }
    }

    @Test
    fun theDrawerOffersTheUpgradeWhileUnpaidAndItsHeaderOpensAbout() {
        val map = startMap()
        val list = map.findViewById<android.widget.ListView>(ViewIds.drawerList)
        val titles = (0 until list.adapter.count).mapNotNull { (list.adapter.getItem(it) as NavigationDrawerFragment.DrawerItem).title }
        assertTrue(titles.containsAll(listOf(map.getString(ResourceIds.tripMaster), map.getString(ResourceIds.layers), map.getString(res.StringRes.upgrade))))
        val t = android.os.SystemClock.uptimeMillis()
        map.findViewById<android.view.View>(ViewIds.drawerHeader).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        val about = shadowOf(map).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, about.component!!.className)
        val aboutText = Robolectric.buildActivity(AboutActivity::class.java, about).setup().get().findViewById<android.widget.TextView>(R.id.aboutText)
        assertEquals("Map App\nVersion 1.0", aboutText.text.toString())
    }

    @Test
    fun theDrawersManageLayersOffersTheWizards() {
        val map = startMap()
        val list = map.findViewById<android.widget.ListView>(ViewIds.drawerList)
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as NavigationDrawerFragment.DrawerItem).title == map.getString(ResourceIds.manageLayers) }
        list.performItemClick(android.view.View(map), pos, 0)
        settle(300)
        val choice = map.supportFragmentManager.fragments.filterIsInstance<dialogs.SelectionDialogFragment>().single()
        (choice.dialog as android.app.AlertDialog).listView.performItemClick(null, 1, 1)
        assertEquals(com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
    }

    @Test
    fun exportWritesAPngOfTheMap() {
        val map = startMap()
        render(map)
        shadowOf(map).clickMenuItem(R.id.menu_export_png)
        settle(1500)
        val png = BitmapFactory.decodeFile(map.getExportFile().path)
        val view = map.mapView as android.view.View
        assertEquals(view.width, png.width)
        assertEquals(view.height, png.height)
        // the choice after the export: the second one shares the PNG
        val choice = (map.supportFragmentManager.fragments.filterIsInstance<dialogs.SelectionDialogFragment>().single().dialog as android.app.AlertDialog).listView
        assertEquals(listOf("View the image", "Share the image"), (0 until choice.count).map { choice.adapter.getItem(it).toString() })
        choice.performItemClick(null, 1, 1)
        val chooser = shadowOf(map).nextStartedActivity
        val send = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals(android.content.Intent.ACTION_SEND, send.action)
        assertNotNull(send.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM))
        shadowOf(map).clickMenuItem(R.id.menu_print)
        settle(500)
    }
}
