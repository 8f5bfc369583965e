package com.miberen.mapapp

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The trip master and its panel, fed by the tracking service.
 */
@RunWith(RobolectricTestRunner::class)
class TripMasterTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val binder = bindTrackingService(app)

    @Test
    fun tripMasterShowsSpeedAndDistanceFromTheService() {
        feed(app, 60.0, 10.0, 0)
        val tm = Robolectric.buildActivity(TripMasterActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        feed(app, 60.001, 10.0, 10)
        val grid = tm.findViewById<com.miberen.mapapp.ui.AGridLayout>(ViewIds.tripMasterGrid)
        fun value(col: Int, row: Int) = ((grid.getView(col, row) as com.miberen.mapapp.views.CLabel).valueView as android.widget.TextView).text.toString()
        fun unit(col: Int, row: Int) = (grid.getView(col, row) as com.miberen.mapapp.views.CLabel).unitView!!.text.toString()
        fun label(col: Int, row: Int) = (grid.getView(col, row) as com.miberen.mapapp.views.CLabel).labelView.text.toString()
        // the first fields: speed and distance
        assertEquals(listOf("Speed", "Distance"), listOf(label(0, 0), label(1, 0)))
        assertEquals("40.1", value(0, 0))
        assertEquals("km/h", unit(0, 0))
        assertEquals("111", value(1, 0))
        assertEquals("m", unit(1, 0))
    }

    @Test
    fun panelKeepsAOneFieldLayoutAndResetsTheOdometer() {
        val parent = android.widget.FrameLayout(app).apply { addView(android.widget.FrameLayout(app)) }
        fun panel() = TrackInfoPanel(app, android.view.LayoutInflater.from(app),
            ViewConfig.Callbacks(android.app.Activity(), arrayListOf(parent.getChildAt(0)), "tm_test"), null)
        panel().apply {
            replaceField(1, 4)
            savePrefs()
        }
        val again = panel()
        assertEquals(setOf(4), again.viewKeys)
        feed(app, 60.0, 10.0, 0)
        feed(app, 60.001, 10.0, 10)
        again.setService(binder)
        fun shown() = ((parent.getChildAt(0) as com.miberen.mapapp.views.CLabel).valueView as android.widget.TextView).text.toString()
        again.refreshAll()
        assertEquals("111", shown())
        again.resetValues()
        again.refreshAll()
        assertEquals("0", shown())
    }


    @Test
    fun recordCommandStartsATrackAndTheStatusLineFollowsTheFix() {
        // the age of the fix (33) in the third cell
        app.getSharedPreferences(TripMasterActivity::class.java.name, 0).edit()
            .putString("tm_fields", "1;4;33;2;3;8;9;19;7;10;23;71;28;18;22;50;51;24;26;70").commit()
        val tm = Robolectric.buildActivity(TripMasterActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(tm).clickMenuItem(401)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(binder.isRecording)
        val bar = tm.supportActionBar!!.customView
        fun line1() = bar.findViewById<android.widget.TextView>(ViewIds.statusLine1).text.toString()
        assertEquals(tm.getString(ResourceIds.statusAcquiringFix), line1())
        feed(app, 60.0, 10.0, 0)
        assertEquals(tm.getString(res.StringRes.providerStatus), line1())
        assertEquals("GPS", bar.findViewById<android.widget.TextView>(ViewIds.statusLine2).text.toString())
        // between two fixes the age of the fix moves on with the clock
        val grid = tm.findViewById<com.miberen.mapapp.ui.AGridLayout>(ViewIds.tripMasterGrid)
        val age = (grid.getView(0, 1) as com.miberen.mapapp.views.CLabel).valueView as android.widget.TextView
        val before = age.text.toString()
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        assertTrue(before != age.text.toString())
        shadowOf(tm).clickMenuItem(401)
        assertFalse(binder.isRecording)
    }

    @Test
    fun longPressSelectFieldReplacesTheField() {
        val tm = Robolectric.buildActivity(TripMasterActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val grid = tm.findViewById<com.miberen.mapapp.ui.AGridLayout>(ViewIds.tripMasterGrid)
        // a long press on the speed cell's value (field 1), then the menu's "select field"
        val value = (grid.getView(0, 0) as com.miberen.mapapp.views.CLabel).valueView
        val at = IntArray(2).also { value.getLocationOnScreen(it) }
        val t = android.os.SystemClock.uptimeMillis()
        tm.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, at[0] + value.width / 2f, at[1] + value.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        find(shadowOf(app).latestPopupWindow.contentView, android.widget.ListView::class.java)!!.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val picker = tm.supportFragmentManager.fragments.filterIsInstance<dialogs.GroupPickerDialog>().single()
        // the fields not shown, by label: the flat compass
        val fields = find(picker.dialog!!.window!!.decorView, android.widget.ExpandableListView::class.java)!!
        fields.performItemClick(null, (0 until fields.count).first { (fields.adapter.getItem(it) as Map<*, *>)["t"] == TrackInfoPanel.getLabel(tm, 18) }, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(grid.getView(0, 0) is com.miberen.mapapp.views.FlatCompassBase)
    }
}
