/*
 * Creates Location objects from coordinates and looks up the last known location.
 * lastKnownLocation reads a provider id from the default shared preferences. The default id goes
 * straight to DefaultLocationProvider. Any other id is looked up through the feature manager, with
 * FallbackLocationProvider used when that lookup finds nothing.
 */
package R

import geo.GeoPoint2
import android.content.Context
import android.location.Location
import androidx.preference.PreferenceManager
import com.miberen.mapapp.FeatureManagerProvider
import m.DefaultLocationProvider
import m.FallbackLocationProvider
import m.LocationProvider

object LocationUtils {

    /**
     * Creates an [Location] instance.
     */
    fun createLocation(latitude: Double, longitude: Double): Location {
        val loc = Location("")
        loc.latitude = latitude
        loc.longitude = longitude
        return loc
    }

    fun fromGeoPoint(gp: GeoPoint2) = createLocation(gp.latitude, gp.longitude)

    /**
     * Get the last known location via the location provider selected in the preferences.
     */
    fun lastKnownLocation(ctx: Context): Location? {
        // Without an application context nothing can be looked up, so the method returns null
        // early.
        val appCtx = ctx.applicationContext ?: return null

        val mapAppSettings = PreferenceManager.getDefaultSharedPreferences(ctx)
        var locationProviderId = mapAppSettings.getString(
            "location_provider_typeid",
            "ALocationProviderALM"
        )
        // A stored null is treated like a missing key and falls back to the same default id.
        if (locationProviderId == null) {
            locationProviderId = "ALocationProviderALM"
        }

        if (locationProviderId == "ALocationProviderALM") {
            return DefaultLocationProvider.lastKnownLocation(ctx)
        }

        val provider: LocationProvider? =
            FeatureManagerProvider.get(appCtx).findLocationProvider(appCtx, locationProviderId)

        // A lookup miss never yields null here, because the fallback provider answers instead.
        return (provider ?: FallbackLocationProvider(appCtx)).getLocation(appCtx)
    }
}
