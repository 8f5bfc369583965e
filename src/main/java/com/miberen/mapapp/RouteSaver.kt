package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat
import R.PermissionUtils
import model.Waypoint
import app.routedb.RouteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The commands that record tracks and follow routes through the tracking service.
 */
object RouteSaver {

    /**
     * The track recording command: stops the recorded track, or starts one; without the location
     * permission it asks for it first.
     */
    fun handleTrackCommand(activity: Activity, binder: TrackingService.TrackingBinder?) {
        val service = binder ?: return
        when {
            service.isRecording -> service.stopRecording()
            !PermissionUtils.hasLocationPermission(activity) -> ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0)
            else -> service.startRecording()
        }
        activity.invalidateOptionsMenu()
    }

    /** What [startRoute] reports: the route followed ([trackId]) and its name ([details]). */
    class Result(val success: Boolean, val trackId: Long?, val details: String?)

    /**
     * Sends the tracking service along the stored route [routeId] (the other way round with
     * [reverse]): the route's end is the goto target, the route's length the distance left until
     * the next fix measures it along the route's points; [cb] gets the result on the main thread.
     */
    fun startRoute(activity: Activity, binder: TrackingService.TrackingBinder, reverse: Boolean, routeId: Long, cb: (Result) -> Unit) {
        val db = RouteDatabase.get(activity)
        CoroutineScope(Dispatchers.Main).launch {
            val (info, points) = withContext(Dispatchers.IO) { db.getRouteInfo(routeId) to (db.getContourPoints(routeId) ?: db.getRoutePoints(routeId)) }
            val end = (if (reverse) points?.firstOrNull() else points?.lastOrNull())
            if (info == null || end == null) return@launch cb(Result(false, null, null))
            binder.startGoto(end.latitude, end.longitude, info.name, -1L)
            binder.routeId = routeId
            binder.routePoints = points?.let { if (reverse) it.reversed() else it }
            binder.remainingDistance = info.distance
            cb(Result(true, routeId, info.name))
        }
    }

    /** Whether [binder] can follow a waypoint. */
    fun canTrack(binder: TrackingService.TrackingBinder?) = binder != null

    /**
     * Sends the tracking service to the waypoint [wp].
     *
     * @return false without a service.
     */
    @Suppress("UNUSED_PARAMETER")
    fun trackWaypoint(activity: Activity?, binder: TrackingService.TrackingBinder?, wp: Waypoint): Boolean {
        val service = binder ?: return false
        service.startGoto(wp.latitude, wp.longitude, wp.name, wp.id)
        return true
    }
}
