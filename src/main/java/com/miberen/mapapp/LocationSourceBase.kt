/*
 * Base class for location overlays. It keeps the application context, draws at zIndex 201 and
 * requires speed, location and status callbacks from subclasses.
 */
package com.miberen.mapapp

import model.TrackingSettings
import android.content.Context
import android.location.Location
import app.listeners.MapOverlay

abstract class LocationSourceBase protected constructor(ctx: Context) : MapOverlay() {
    protected val appContext: Context = ctx.applicationContext
    protected var active = true

    var requestsEnabled: Boolean = true

    init {
        zIndex = 201
    }

    abstract fun onSpeedChanged(speed: Float)

    abstract fun onLocationChanged(location: Location, trackingSettings: TrackingSettings, force: Boolean)

    abstract fun onStatusChanged(status: Int)
}
