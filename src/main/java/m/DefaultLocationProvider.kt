package m

import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * The newest last known position of the system's location providers, or null without one or
 * without the location permission.
 */
object DefaultLocationProvider {
    fun lastKnownLocation(ctx: Context): Location? {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}
