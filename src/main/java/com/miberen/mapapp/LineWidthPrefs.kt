package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences

/**
 * The width of the lines of tracks and routes on the map, from the track style settings
 * ("pref_track_style_line_width_int", in dp).
 */
object LineWidthPrefs {
    fun getLineWidth(ctx: Context, prefs: SharedPreferences): Float =
        prefs.getInt("pref_track_style_line_width_int", 4) * ctx.resources.displayMetrics.density
}
