package m

import android.content.Context
import android.location.Location

/**
 * A source of the device's position.
 */
interface LocationProvider {
    fun getLocation(ctx: Context): Location?
}
