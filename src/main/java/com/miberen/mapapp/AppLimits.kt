package com.miberen.mapapp

import android.app.Activity
import app.routedb.PlaceDatabase

/**
 * The limits of the free version.
 */
object AppLimits {

    /** The waypoints the free version keeps; the search list's favourites are waypoints too. */
    const val MAX_WAYPOINTS = 10

    /**
     * True, after showing the limit dialog, when the free version already keeps [MAX_WAYPOINTS]
     * waypoints.
     */
    fun isLimitReached(act: Activity): Boolean {
        if (ModeChecker.isFullVersion(act.application) || PlaceDatabase.get(act).getCount() < MAX_WAYPOINTS) return false
        ModeChecker.showLimitDialog(act)
        return true
    }
}
