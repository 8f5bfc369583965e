package preferences

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.miberen.mapapp.R

/**
 * The location settings: the source of the device's position ("location_provider_typeid", read by
 * R.LocationUtils).
 */
class LocationPreferences : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_location, rootKey)
    }
}
