/*
 * Preference screen built on the shared base, supplying a new LocationPreferences instance.
 */
package com.miberen.location

import com.miberen.mapapp.prefs.BasePreferenceActivity
import preferences.LocationPreferences

class ALMPreferenceActivity : BasePreferenceActivity(LocationPreferences())
