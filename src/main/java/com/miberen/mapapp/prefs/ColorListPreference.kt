package com.miberen.mapapp.prefs

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.preference.ListPreference

/**
 * A list of colours ("#AARRGGBB" values) that keeps the chosen colour as an Int, as the style
 * settings are read (e.g. "pref_track_style_color").
 */
class ColorListPreference(ctx: Context, attrs: AttributeSet?) : ListPreference(ctx, attrs) {

    override fun persistString(value: String?): Boolean = value != null && persistInt(Color.parseColor(value))

    override fun getPersistedString(defaultReturnValue: String?): String? =
        if (sharedPreferences?.contains(key) == true) String.format("#%08X", getPersistedInt(0)) else defaultReturnValue
}
