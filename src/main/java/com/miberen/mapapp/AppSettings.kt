package com.miberen.mapapp

import android.app.Application
import androidx.preference.PreferenceManager

/**
 * App-wide settings.
 */
object AppSettings {

    /** Preference: the layer lists also show the layers the user hid. */
    const val PREF_SHOW_ALL_LAYERS = "cb_show_all_layers"

    fun isShowAllLayers(app: Application): Boolean =
        PreferenceManager.getDefaultSharedPreferences(app).getBoolean(PREF_SHOW_ALL_LAYERS, false)
}
