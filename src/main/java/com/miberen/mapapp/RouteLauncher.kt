package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import androidx.core.content.IntentCompat
import geo.GeoPoint
import model.Waypoint

/**
 * Route calculation between two waypoints, started from a list (the waypoint list's action 12):
 * the map calculates it ([TileMapTouchHandler.calcRouteBetween]), so the map is opened with the
 * two points ("com.miberen.view.what" = "com.miberen.view.route_between", "startPoint", "endPoint").
 */
object RouteLauncher {
    private const val WHAT = "com.miberen.view.route_between"

    /** Opens the map to calculate the route from [a] to [b]. */
    fun routeBetween(activity: Activity, a: Waypoint, b: Waypoint) {
        activity.startActivity(Intent(activity, FeatureManagerProvider.get(activity).waypointsActivity())
            .setAction(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", WHAT)
            .putExtra("startPoint", a.geoPoint).putExtra("endPoint", b.geoPoint))
    }

    /**
     * Calculates on [activity]'s map the route a [routeBetween] intent asks for, once the map's
     * tracking service is connected (route calculation needs it, see TileMapTouchHandler.canRoute).
     */
    fun routeFromIntent(activity: BaseMapActivity, intent: Intent?) {
        if (intent?.getStringExtra("com.miberen.view.what") != WHAT) return
        val start = IntentCompat.getParcelableExtra(intent, "startPoint", GeoPoint::class.java) ?: return
        val end = IntentCompat.getParcelableExtra(intent, "endPoint", GeoPoint::class.java) ?: return
        activity.whenTrackingReady { activity.mapController?.calcRouteBetween(start, end) }
    }
}
