package feature

import android.content.Context
import com.miberen.mapapp.FeatureLayer
import com.miberen.mapapp.R
import com.miberen.mapapp.ShapeItem
import geo.BoundingBox
import geo.GeoPoint2
import org.json.JSONArray
import org.json.JSONObject

/**
 * The features of one shape (a GeoJSON FeatureCollection), optionally tagged with its stored
 * [ShapeItem], which gives the layer its name and description.
 */
class FeatureCollection : FeatureLayer {

    private val features = ArrayList<Feature>()
    private var item: ShapeItem? = null

    fun add(f: Feature) {
        features.add(f)
    }

    fun features(): List<Feature> = features

    fun points() = features.filterIsInstance<Point>()

    fun lines() = features.filterIsInstance<LineString>()

    fun polygons() = features.filterIsInstance<Polygon>()

    fun multiPolygons() = features.filterIsInstance<MultiPolygon>()

    /** Points that carry a marker symbol. */
    fun markers() = points().filter { it.symbol.isNotEmpty() }

    /** The rings of every polygon, multi-polygons included. */
    fun linearRings(): List<List<GeoPoint2>> = (polygons() + multiPolygons().flatMap { it.polygons() }).flatMap { it.rings() }

    fun coordinates(): List<GeoPoint2> = features.flatMap { it.coordinates() }

    fun boundingBox(): BoundingBox = BoundingBox.fromPoints(coordinates())

    fun isEmpty() = features.isEmpty()

    fun clear() = features.clear()

    fun setItem(i: ShapeItem?) {
        item = i
    }

    override fun name(): String? = item?.name

    override fun description(): String? = item?.description

    /** The outline colour of each titled feature, by title; null when no feature has a title. */
    fun labelColors(): Map<String, Int>? = features.filter { !it.title().isNullOrBlank() }
        .associate { it.title()!! to if (it is Point) it.color else it.strokeColor }
        .ifEmpty { null }

    fun toJson(): JSONObject =
        JSONObject().put("type", "FeatureCollection").put("features", JSONArray().apply { features.forEach { put(it.toJson()) } })
}

/**
 * Gives features what they take from the context.
 */
interface FeatureFactory {
    /** Screen density, to scale marker sizes and line widths. */
    val density: Float
}

class DefaultFeatureFactory(ctx: Context) : FeatureFactory {
    override val density = ctx.resources.displayMetrics.density
}

/**
 * The kinds of features, with their display names.
 */
enum class Resources2(private val textRes: Int) {
    POINT(R.string.shape_type_point),
    LINE_STRING(R.string.shape_type_line),
    POLYGON(R.string.shape_type_polygon),
    MULTI_POLYGON(R.string.shape_type_multipolygon);

    fun string(ctx: Context): String = ctx.getString(textRes)

    companion object {
        /** The label of a feature that has no title, built from its id. */
        fun label(ctx: Context, id: Long): String = ctx.getString(R.string.shape_feature_label, id)
    }
}

object ValueUnits {
    fun typeOf(f: Feature): Resources2 = when (f) {
        is Point -> Resources2.POINT
        is LineString -> Resources2.LINE_STRING
        is Polygon -> Resources2.POLYGON
        else -> Resources2.MULTI_POLYGON
    }
}
