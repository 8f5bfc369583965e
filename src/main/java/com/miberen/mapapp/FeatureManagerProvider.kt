package com.miberen.mapapp

import android.content.Context
import m.LocationProvider

/**
 * The app's features that other parts look up: the screen that shows waypoints and the location
 * sources besides the device's own.
 */
class FeatureManagerProvider private constructor(private val appContext: Context) {

    /** The screen that shows waypoints: the map. */
    fun waypointsActivity(): Class<*> = AppContext.from(appContext).getMapActivityClass()

    /** The location source named [id]; this app has none besides the device's, so null. */
    @Suppress("UNUSED_PARAMETER")
    fun findLocationProvider(ctx: Context, id: String): LocationProvider? = null

    /** The state of the optional feature [feature] (a MapInitializer.FEATURE_* value); this app has none. */
    @Suppress("UNUSED_PARAMETER")
    fun describeFeature(ctx: Context, feature: Int): String = "not available"

    companion object {
        fun get(ctx: Context) = FeatureManagerProvider(ctx.applicationContext)
    }
}
