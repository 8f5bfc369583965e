package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat
import R.PermissionUtils
import model.Waypoint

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
