package com.miberen.mapapp

import app.routedb.PlaceDatabase
import model.Waypoint

/**
 * Adds a waypoint at coordinates the user types, into the folder "folderId" when given; with
 * "wp.id" it edits the coordinates of that stored waypoint.
 */
class AddWaypointFromCoordinatesActivity : EditWaypointActivity() {

    override val editCoordinates = true

    override fun loadWaypoint(): Waypoint? {
        val id = intent.getLongExtra("wp.id", -1L)
        if (id != -1L) return PlaceDatabase.get(this).getWaypoint(id)
        return Waypoint("", 0.0, 0.0, System.currentTimeMillis()).apply { folderId = intent.getLongExtra("folderId", -1L) }
    }
}
