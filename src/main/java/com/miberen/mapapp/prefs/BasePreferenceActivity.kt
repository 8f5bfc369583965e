package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.preference.PreferenceFragmentCompat

/**
 * A settings screen: shows the preference fragment it is given. The settings are the app's
 * default shared preferences, which the screens of the app read.
 */
open class BasePreferenceActivity(private val fragment: PreferenceFragmentCompat) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}

/**
 * The preferences of the XML resource in the argument "xml".
 */
open class XmlPreferences : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(requireArguments().getInt("xml"), rootKey)
    }

    companion object {
        fun of(xml: Int) = XmlPreferences().apply { arguments = bundleOf("xml" to xml) }
    }
}
