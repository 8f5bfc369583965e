package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.miberen.mapapp.DebugInfoReporter
import com.miberen.mapapp.R

/**
 * The options: the other settings screens, the general settings, the rating and the debug report.
 */
class OptionsPreferences : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_options, rootKey)
        findPreference<Preference>("debug_info")?.setOnPreferenceClickListener {
            DebugInfoReporter.showDebugInfo(requireActivity() as AppCompatActivity)
            true
        }
    }
}
