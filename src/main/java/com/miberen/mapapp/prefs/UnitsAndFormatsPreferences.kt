package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.miberen.mapapp.R

/**
 * Units of measure ("cb_units_list", "cb_units_compass_list", followed by R.UnitFormatter) and the
 * coordinate format and reference ("pref_def_coord_format", "pref_def_coord_ref", read by
 * CoordFormatFactory).
 */
class UnitsAndFormatsPreferences : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_units, rootKey)
    }
}
