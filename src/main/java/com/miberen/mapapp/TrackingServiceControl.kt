package com.miberen.mapapp

/**
 * What the map controls of the tracking service: its state bits, the goto target and the route.
 */
interface TrackingServiceControl {
    fun getState(): Int

    fun stopGoto()

    fun stopNavigation()

    fun resetRoute()
}
