package m

import android.content.Context
import android.location.Location

/**
 * Used when the chosen location provider is not available: the system's last known position.
 */
class FallbackLocationProvider(ctx: Context) : LocationProvider {
    override fun getLocation(ctx: Context): Location? = DefaultLocationProvider.lastKnownLocation(ctx)
}
