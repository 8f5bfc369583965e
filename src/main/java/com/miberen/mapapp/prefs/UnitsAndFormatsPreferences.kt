package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.miberen.mapapp.CoordPreferenceHandler
import com.miberen.mapapp.R

/**
 * Units of measure ("cb_units_list", "cb_units_compass_list", followed by R.UnitFormatter) and the
 * coordinate format and reference ("pref_def_coord_format", "pref_def_coord_ref", read by
 * CoordFormatFactory). The [CoordPreferenceHandler] keeps the two coordinate settings a working
 * pair; a pair it refuses is explained in a message.
 */
class UnitsAndFormatsPreferences : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_units, rootKey)
        val format = findPreference<ListPreference>("pref_def_coord_format") ?: return
        format.summary = format.entry
        val handler = CoordPreferenceHandler(requireContext())
        handler.bind(format, findPreference("pref_def_coord_ref"), object : CoordPreferenceHandler.PreferenceHost {
            override fun getSharedPreferences(): SharedPreferences? = preferenceManager.sharedPreferences

            override fun findPreference(key: CharSequence): Preference? = this@UnitsAndFormatsPreferences.findPreference(key)

            override fun updateDependentPreference(toBeEnabled: ListPreference, value: String, key: String?, keyval: String?) {
                if (key != null && keyval != null) handler.showMessageDialog(this@UnitsAndFormatsPreferences, toBeEnabled, value, key, keyval)
            }
        })
        // the format's summary follows the chosen format
        format.setOnPreferenceChangeListener { p, value ->
            handler.onPreferenceChange(p, value).also { if (it) p.summary = format.entries[format.findIndexOfValue(value as String)] }
        }
    }
}
