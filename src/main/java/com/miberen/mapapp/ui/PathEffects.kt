package com.miberen.mapapp.ui

import android.graphics.DashPathEffect
import android.graphics.PathEffect

/**
 * Line patterns of the map overlays.
 */
object PathEffects {
    /** Dashes and gaps of [length] px each. */
    fun dashEffect(length: Float): PathEffect = DashPathEffect(floatArrayOf(length, length), 0f)
}
