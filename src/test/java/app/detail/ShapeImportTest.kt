package app.detail

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.view.View
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.listeners.GeoDataOverlay
import app.listeners.MapOverlay
import app.routedb.ShapeStore
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.find
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import com.miberen.mapapp.wizard.JPCImportShapesActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShapeImportTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun open(name: String, text: String): JPCImportShapesActivity {
        StandInServer.start()
        val file = File(ctx.cacheDir, name).apply { writeText(text) }
        val intent = Intent(ctx, JPCImportShapesActivity::class.java).setData(Uri.fromFile(file))
        return Robolectric.buildActivity(JPCImportShapesActivity::class.java, intent).setup().visible().get()
    }

    private fun mapView(v: View) = find(v, ScreenTileMapView2::class.java)

    /** Draws the preview's shape overlay and counts the markers (circles) and outlines (paths). */
    private fun drawn(act: JPCImportShapesActivity): Pair<Int, Int> {
        compose.waitForIdle()
        val map = mapView(act.window.decorView)!!
        val overlay = map.viewOverlays.filterIsInstance<GeoDataOverlay>().single()
        var circles = 0
        var paths = 0
        val canvas = object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { circles++ }
            override fun drawPath(path: Path, paint: Paint) { paths++ }
        }
        overlay.draw(canvas, map, MapOverlay.DrawTarget.MapView, null)
        return circles to paths
    }

    @Test
    fun previewCountsKindsSwitchesHideThemAndOkSavesTheRest() {
        val act = open("walk.geojson", ShapeFilesTest.SAMPLE)
        compose.waitUntil(5000) { compose.onAllNodesWithText("Points (1)").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Lines (1)").assertExists()
        compose.onNodeWithText("Polygons (1)").assertExists()
        compose.waitUntil(5000) { mapView(act.window.decorView)?.viewOverlays?.isNotEmpty() == true }
        // a point is a filled and an outlined circle; the line one path, the polygon and the two
        // polygons of the multi-polygon a fill and an outline each
        assertEquals(2 to 7, drawn(act))

        val switches = compose.onAllNodes(isToggleable())
        switches[0].performClick()
        assertEquals(0 to 7, drawn(act))
        switches[1].performClick()
        assertEquals(0 to 6, drawn(act))
        switches[2].performClick()
        assertEquals(0 to 0, drawn(act))
        switches[1].performClick()

        compose.onNodeWithText("OK").performClick()
        val saved = ShapeStore.get(ctx).queryItems("name=?", arrayOf("walk.geojson")).single()
        val fc = ShapeStore.get(ctx).loadFeatureCollection(ctx, saved.id)!!
        assertEquals(listOf(0, 1, 0), listOf(fc.points().size, fc.lines().size, fc.polygons().size))
        assertEquals(ShapeListFragmentActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun malformedFileShowsTheReadersMessage() {
        open("broken.geojson", """{"type":"FeatureCollection","features":[{""")
        compose.waitUntil(5000) { compose.onAllNodesWithText("No features found.").fetchSemanticsNodes().isNotEmpty() }
    }
}
