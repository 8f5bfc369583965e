package model

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import geo.GeoPoint
import geo.GeoPoint2

/**
 * A stored place (a row of app.routedb.PlaceDatabase), or a folder of places when [isFolder]. An
 * unsaved waypoint has the id -1 and the time -1 when it has none.
 */
class Waypoint @JvmOverloads constructor(
    override var name: String,
    override var latitude: Double,
    override var longitude: Double,
    override var time: Long,
    id: Long = -1L,
    isFolder: Boolean = false
) : ListItem(id, name, isFolder), GeoPoint2, Parcelable {

    var description: String? = null

    private var altitudeKnown = false

    /** Metres above sea level; see [hasAltitude]. */
    override var altitude: Double = 0.0
        set(value) {
            field = value
            altitudeKnown = true
        }

    /** Metres; 0 when unknown. */
    var accuracy = 0f

    /** The id of its icon (see com.miberen.mapapp.WaypointIconProvider). */
    var iconId = 0

    /** The map zoom it was saved at; -1 when none. */
    var zoom = -1

    /** The id of the folder holding it; -1 at the top level. */
    var folderId = -1L

    var isPinned = false
    var isFlagged = false
    var isMarked = false

    /** False while the map hides it. */
    var isVisible = true

    fun hasAltitude() = altitudeKnown

    val geoPoint: GeoPoint get() = GeoPoint(latitude, longitude, altitude)

    /** Both stored with the same id, or both unsaved at the same place with the same name. */
    fun isSameAs(other: Waypoint): Boolean = if (id != -1L || other.id != -1L) id == other.id
    else latitude == other.latitude && longitude == other.longitude && name == other.name

    fun toLocation(): Location = Location("").also { l ->
        l.latitude = latitude
        l.longitude = longitude
        if (altitudeKnown) l.altitude = altitude
        if (accuracy > 0f) l.accuracy = accuracy
        if (time != -1L) l.time = time
    }

    override fun toString() = name

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeLong(time)
        dest.writeInt(if (isFolder) 1 else 0)
        dest.writeString(description)
        dest.writeInt(if (altitudeKnown) 1 else 0)
        dest.writeDouble(altitude)
        dest.writeFloat(accuracy)
        dest.writeInt(iconId)
        dest.writeInt(zoom)
        dest.writeLong(folderId)
        dest.writeBooleanArray(booleanArrayOf(isPinned, isFlagged, isMarked, isVisible))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Waypoint> {
            override fun createFromParcel(p: Parcel): Waypoint {
                val id = p.readLong()
                return Waypoint(p.readString() ?: "", p.readDouble(), p.readDouble(), p.readLong(), id, p.readInt() == 1).apply {
                    description = p.readString()
                    val hasAlt = p.readInt() == 1
                    val alt = p.readDouble()
                    if (hasAlt) altitude = alt
                    accuracy = p.readFloat()
                    iconId = p.readInt()
                    zoom = p.readInt()
                    folderId = p.readLong()
                    val b = BooleanArray(4).also { p.readBooleanArray(it) }
                    isPinned = b[0]; isFlagged = b[1]; isMarked = b[2]; isVisible = b[3]
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<Waypoint>(size)
        }
    }
}
