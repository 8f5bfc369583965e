package geo

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * A geographic box in WGS84 degrees, given as north, east, south, west. A box whose west edge
 * lies east of its east edge spans the 180° meridian.
 */
class BoundingBox @JvmOverloads constructor(
    var north: Double = 0.0,
    var east: Double = 0.0,
    var south: Double = 0.0,
    var west: Double = 0.0
) : Parcelable {

    fun set(north: Double, east: Double, south: Double, west: Double): BoundingBox {
        this.north = north
        this.east = east
        this.south = south
        this.west = west
        return this
    }

    fun set(other: BoundingBox) = set(other.north, other.east, other.south, other.west)

    fun assign(other: BoundingBox) = set(other)

    fun clear() = set(0.0, 0.0, 0.0, 0.0)

    /** A box with no extent or with north below south is not valid. */
    fun isValid() = north > south && east != west

    /** Grows this box to cover [other] too. */
    fun union(other: BoundingBox): BoundingBox =
        set(max(north, other.north), max(east, other.east), min(south, other.south), min(west, other.west))

    /** Swaps the edges where north lies below south or east lies west of west. */
    fun normalize(): BoundingBox =
        set(max(north, south), max(east, west), min(north, south), min(east, west))

    fun contains(lat: Double, lon: Double): Boolean {
        if (lat > north || lat < south) return false
        return if (west <= east) lon in west..east else lon >= west || lon <= east
    }

    fun contains(gp: GeoPoint2) = contains(gp.latitude, gp.longitude)

    fun center(reuse: GeoPoint = GeoPoint()): GeoPoint {
        val lonSpan = if (west <= east) east - west else east + 360.0 - west
        var lon = west + lonSpan / 2
        if (lon > 180.0) lon -= 360.0
        return reuse.set((north + south) / 2, lon)
    }

    fun getNorthWest(out: GeoPoint) = out.set(north, west)
    fun getNorthEast(out: GeoPoint) = out.set(north, east)
    fun getSouthWest(out: GeoPoint) = out.set(south, west)
    fun getSouthEast(out: GeoPoint) = out.set(south, east)

    /** North-south extent in metres on the sphere. */
    fun heightMeters() = EARTH_RADIUS * (north - south) * PI / 180

    /** West-east extent in metres along the middle latitude. */
    fun widthMeters(): Double {
        val lonSpan = if (west <= east) east - west else east + 360.0 - west
        return EARTH_RADIUS * cos((north + south) / 2 * PI / 180) * lonSpan * PI / 180
    }

    /** "west,south,east,north", as WMS and the shape table take it. */
    fun toBboxString() = "$west,$south,$east,$north"

    fun toJson(): String =
        JSONObject().put("n", north).put("e", east).put("s", south).put("w", west).toString()

    override fun toString() = "N $north, E $east, S $south, W $west"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(north)
        dest.writeDouble(east)
        dest.writeDouble(south)
        dest.writeDouble(west)
    }

    companion object {
        private const val EARTH_RADIUS = 6378137.0

        @JvmStatic
        fun empty() = BoundingBox()

        /** The area a Web Mercator map shows. */
        @JvmStatic
        fun worldBounds() = BoundingBox(85.05112878, 180.0, -85.05112878, -180.0)

        @JvmStatic
        fun defaultBox() = worldBounds()

        /** The box around all points; an empty box for no points. */
        @JvmStatic
        fun fromPoints(points: List<GeoPoint2>?): BoundingBox {
            if (points.isNullOrEmpty()) return empty()
            val p = points[0]
            val bb = BoundingBox(p.latitude, p.longitude, p.latitude, p.longitude)
            for (gp in points) {
                bb.north = max(bb.north, gp.latitude)
                bb.south = min(bb.south, gp.latitude)
                bb.east = max(bb.east, gp.longitude)
                bb.west = min(bb.west, gp.longitude)
            }
            return bb
        }

        /** Reads the text written by [toJson]. */
        @JvmStatic
        fun parse(json: String): BoundingBox {
            val jo = JSONObject(json)
            return BoundingBox(jo.getDouble("n"), jo.getDouble("e"), jo.getDouble("s"), jo.getDouble("w"))
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<BoundingBox> {
            override fun createFromParcel(p: Parcel) =
                BoundingBox(p.readDouble(), p.readDouble(), p.readDouble(), p.readDouble())

            override fun newArray(size: Int) = arrayOfNulls<BoundingBox>(size)
        }
    }
}

/** The box around these points. */
fun List<GeoPoint2>.toBoundingBox() = BoundingBox.fromPoints(this)
