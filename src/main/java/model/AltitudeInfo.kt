package model

import android.content.Context
import com.miberen.mapapp.R

/**
 * The altitude of the last fix and what it is measured from ([reference]).
 */
class AltitudeInfo(private val altitude: Double, private val reference: Reference) {

    /** The zero of an altitude: the WGS84 ellipsoid of GPS, or mean sea level. */
    enum class Reference(private val labelRes: Int) {
        ELLIPSOID(R.string.altitude_ref_ellipsoid), MSL(R.string.altitude_ref_msl);

        fun label(ctx: Context): String = ctx.getString(labelRes)
    }

    fun altitude() = altitude

    fun reference() = reference
}
