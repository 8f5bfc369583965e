package com.miberen.mapapp

import androidx.core.content.IntentCompat
import model.Waypoint

/**
 * Saves the waypoint "wp" picked on the map after the user named it.
 */
class AddWaypointFromMapActivity : EditWaypointActivity() {

    override fun loadWaypoint(): Waypoint? = IntentCompat.getParcelableExtra(intent, "wp", Waypoint::class.java)
}
