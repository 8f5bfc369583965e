package geo

import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * A box in projected coordinates (map units of the coordinate system [srid]).
 */
class BoundingBox2 @JvmOverloads constructor(
    var minX: Double = Double.NaN,
    var minY: Double = Double.NaN,
    var maxX: Double = Double.NaN,
    var maxY: Double = Double.NaN,
    var srid: Int = 0
) {
    fun isValid() = maxX > minX && maxY > minY

    /** Grows this box to cover [other]; an unset box takes it over. */
    fun add(other: BoundingBox2?) {
        if (other == null || !other.isValid()) return
        if (!isValid()) {
            minX = other.minX; minY = other.minY; maxX = other.maxX; maxY = other.maxY; srid = other.srid
            return
        }
        minX = min(minX, other.minX)
        minY = min(minY, other.minY)
        maxX = max(maxX, other.maxX)
        maxY = max(maxY, other.maxY)
    }

    fun toJson(): String = JSONObject().put("minX", minX).put("minY", minY).put("maxX", maxX)
        .put("maxY", maxY).put("srid", srid).toString()

    override fun toString() = "[$minX, $minY, $maxX, $maxY] ($srid)"

    companion object {
        /** Reads the text written by [toJson]; null if it can't be read. */
        @JvmStatic
        fun parse(json: String?): BoundingBox2? = try {
            val jo = JSONObject(json ?: return null)
            BoundingBox2(jo.getDouble("minX"), jo.getDouble("minY"), jo.getDouble("maxX"), jo.getDouble("maxY"), jo.optInt("srid"))
        } catch (e: JSONException) {
            null
        }
    }
}
