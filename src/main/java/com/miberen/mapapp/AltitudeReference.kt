package com.miberen.mapapp

import android.content.Context

/**
 * Altitude reference values.
 */
enum class AltitudeReference {
    /** Ellipsoid reference. */
    WGS84,
    /** Sea level reference. */
    MSL;

    /**
     * Label of this reference.
     */
    fun getLabel(ctx: Context): String {
        // Labels are fixed strings, the same for every locale.
        return when (this) {
            WGS84 -> "WGS84"
            MSL -> "MSL"
        }
    }
}
