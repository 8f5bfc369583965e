package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat
import R.PermissionUtils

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
}
