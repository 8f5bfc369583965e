package geo

import android.os.Parcel
import android.os.Parcelable

/**
 * A mutable geographic position (WGS84 degrees, altitude in metres) with optional string
 * attributes such as a label. Reused as output object by the projection and distance code.
 */
open class GeoPoint @JvmOverloads constructor(
    override var latitude: Double = 0.0,
    override var longitude: Double = 0.0,
    override var altitude: Double = 0.0
) : GeoPoint2, Parcelable {

    private var attributes: HashMap<String, String>? = null

    fun set(lat: Double, lon: Double): GeoPoint {
        latitude = lat
        longitude = lon
        return this
    }

    /** Limits the latitude to ±90° and wraps the longitude into -180..180. */
    fun normalize(): GeoPoint {
        latitude = latitude.coerceIn(-90.0, 90.0)
        if (longitude < -180.0 || longitude > 180.0) longitude = (longitude % 360.0 + 540.0) % 360.0 - 180.0
        return this
    }

    fun copyFrom(gp: GeoPoint2): GeoPoint {
        set(gp.latitude, gp.longitude)
        altitude = gp.altitude
        return this
    }

    fun setAttribute(key: String, value: String) {
        (attributes ?: HashMap<String, String>().also { attributes = it })[key] = value
    }

    fun getAttribute(key: String): String? = attributes?.get(key)

    override fun toString() = "$latitude,$longitude"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeDouble(altitude)
        @Suppress("UNCHECKED_CAST")
        dest.writeMap(attributes as Map<Any?, Any?>?)
    }

    companion object {
        /** Converts microdegrees (as stored in the preferences) to degrees. */
        @JvmStatic
        fun toDegrees(micro: Int): Double = micro / 1e6

        @JvmField
        val CREATOR = object : Parcelable.Creator<GeoPoint> {
            override fun createFromParcel(p: Parcel) =
                GeoPoint(p.readDouble(), p.readDouble(), p.readDouble()).apply {
                    @Suppress("UNCHECKED_CAST", "DEPRECATION")
                    (p.readHashMap(GeoPoint::class.java.classLoader) as HashMap<String, String>?)
                        ?.forEach { (k, v) -> setAttribute(k, v) }
                }

            override fun newArray(size: Int) = arrayOfNulls<GeoPoint>(size)
        }
    }
}
