package com.miberen.mapapp.lists

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.routedb.PlaceDatabase
import app.routedb.PlaceSearchIndex
import geo.BoundingBox
import model.Waypoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The waypoint jobs: store, list, add, edit, delete, pick, map and search.
 */
@RunWith(RobolectricTestRunner::class)
class WaypointsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db get() = PlaceDatabase.get(ctx)

    private fun store(name: String, lat: Double, lon: Double, desc: String? = null) =
        db.addWaypoint(Waypoint(name, lat, lon, 1000L).apply { description = desc })

    @Test
    fun searchFindsAWaypointByName() {
        val id = store("Preikestolen", 58.986, 6.190, "cliff")
        store("Trolltunga", 60.124, 6.740)
        val group = PlaceSearchIndex.getInstance(ctx).search(ctx, "preike", BoundingBox.worldBounds(), null).single()
        val r = group.items.single()
        assertEquals("Preikestolen", r.label)
        assertEquals(1 to id, r.itemType to r.id)
        assertEquals(58.986, r.latitude, 0.0)
    }
}
