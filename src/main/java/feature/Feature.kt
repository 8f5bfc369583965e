package feature

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.RectF
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import org.json.JSONArray
import org.json.JSONObject
import style.FillStyle
import style.MarkerStyle
import style.StrokeStyle

/**
 * A geometry feature of a [FeatureCollection] with its title, description and properties.
 *
 * The style is kept in the properties under the GeoJSON "simplestyle" keys (marker-color,
 * stroke, fill, ...), so it is written and read back with the GeoJSON text.
 */
abstract class Feature(private val id: Long, internal val density: Float) {

    private var title: String? = null
    private var description: String? = null
    /** Shared with the polygons of a [MultiPolygon], which take its style. */
    internal var props = HashMap<String, String>()

    var isSelected = false
    val isSelectable = true
    val isTouchable = true

    /** The screen area covered at the last draw, for [hitTest]. */
    internal val screenBounds = RectF()

    fun id() = id
    fun title() = title
    fun setTitle(t: String?) { title = t }
    fun description() = description
    fun setDescription(d: String?) { description = d }
    fun properties(): Map<String, String> = props
    fun setProperties(map: Map<String, String>?) {
        props.clear()
        map?.let { props.putAll(it) }
    }

    /** The title, or an empty text. */
    fun name(): String = title ?: ""

    /** Every coordinate of the feature. */
    abstract fun coordinates(): List<GeoPoint2>

    /** The GeoJSON geometry object. */
    abstract fun geometryJson(): JSONObject

    fun boundingBox(): BoundingBox = BoundingBox.fromPoints(coordinates())

    /** The position of the feature: the centre of its bounding box. */
    open fun location(): GeoPoint2 = boundingBox().center()

    fun hitTest(x: Float, y: Float): Boolean {
        val slop = TOUCH_SLOP * density
        return x >= screenBounds.left - slop && x <= screenBounds.right + slop &&
                y >= screenBounds.top - slop && y <= screenBounds.bottom + slop
    }

    fun toJson(): JSONObject {
        val p = JSONObject()
        title?.let { p.put("title", it) }
        description?.let { p.put("description", it) }
        for ((k, v) in props) p.put(k, v)
        return JSONObject().put("type", "Feature").put("id", id).put("properties", p).put("geometry", geometryJson())
    }

    // Style values, read from and written to the properties.
    open var color: Int
        get() = colorOf("marker-color", "#7e7e7e")
        set(value) { props["marker-color"] = hex(value) }
    open var size: MarkerStyle.Size
        get() = MarkerStyle.Size.entries.firstOrNull { it.name.equals(props["marker-size"], true) } ?: MarkerStyle.Size.Medium
        set(value) { props["marker-size"] = value.name.lowercase() }
    open var symbol: String
        get() = props["marker-symbol"] ?: ""
        set(value) { props["marker-symbol"] = value }
    open var strokeColor: Int
        get() = colorOf("stroke", "#555555")
        set(value) { props["stroke"] = hex(value) }
    open var strokeWidth: Float
        get() = props["stroke-width"]?.toFloatOrNull() ?: 2f
        set(value) { props["stroke-width"] = value.toString() }
    open var strokeOpacity: Float
        get() = props["stroke-opacity"]?.toFloatOrNull() ?: 1f
        set(value) { props["stroke-opacity"] = value.toString() }
    open var fillColor: Int
        get() = colorOf("fill", "#555555")
        set(value) { props["fill"] = hex(value) }
    open var fillOpacity: Float
        get() = props["fill-opacity"]?.toFloatOrNull() ?: 0.6f
        set(value) { props["fill-opacity"] = value.toString() }

    private fun colorOf(key: String, def: String): Int =
        try { Color.parseColor(props[key] ?: def) } catch (e: IllegalArgumentException) { Color.parseColor(def) }

    private fun hex(c: Int) = String.format("#%06x", c and 0xffffff)

    companion object {
        private const val TOUCH_SLOP = 12f

        fun pointsJson(points: List<GeoPoint2>): JSONArray = JSONArray().apply {
            points.forEach { put(JSONArray().put(it.longitude).put(it.latitude)) }
        }
    }
}

/**
 * A single position, drawn as a marker.
 */
class Point(ctx: Context, id: Long, p: GeoPoint) : Feature(id, ctx.resources.displayMetrics.density), MarkerStyle {

    private val point = GeoPoint().copyFrom(p)

    fun point(): GeoPoint2 = point

    override fun location(): GeoPoint2 = point

    override fun coordinates(): List<GeoPoint2> = listOf(point)

    override fun geometryJson(): JSONObject =
        JSONObject().put("type", "Point").put("coordinates", JSONArray().put(point.longitude).put(point.latitude))
}

/**
 * A line through its points.
 */
class LineString(ctx: Context, id: Long) : Feature(id, ctx.resources.displayMetrics.density), StrokeStyle {

    private val points = ArrayList<GeoPoint2>()

    /** Adds a copy of [p]. */
    fun addPoint(p: GeoPoint) {
        points.add(GeoPoint().copyFrom(p))
    }

    fun points(): List<GeoPoint2> = points

    override fun coordinates(): List<GeoPoint2> = points

    override fun geometryJson(): JSONObject = JSONObject().put("type", "LineString").put("coordinates", pointsJson(points))
}

/**
 * An area: the outer ring (points) and its holes (rings opened with [beginRing]).
 */
class Polygon(id: Long, factory: FeatureFactory) : Feature(id, factory.density), StrokeStyle, FillStyle {

    private val outer = ArrayList<GeoPoint2>()
    private val holes = ArrayList<ArrayList<GeoPoint2>>()
    private var current: ArrayList<GeoPoint2> = outer
    internal var closed = false

    fun beginRing() {
        current = ArrayList<GeoPoint2>().also { holes.add(it) }
    }

    fun endRing() {
        current = outer
    }

    /** Adds a copy of [p] to the ring being built. */
    fun addPoint(p: GeoPoint) {
        current.add(GeoPoint().copyFrom(p))
    }

    /** The outer ring. */
    fun points(): List<GeoPoint2> = outer

    /** The outer ring followed by the holes. */
    fun rings(): List<List<GeoPoint2>> = listOf(outer) + holes

    override fun coordinates(): List<GeoPoint2> = rings().flatten()

    override fun geometryJson(): JSONObject = JSONObject().put("type", "Polygon").put("coordinates", ringsJson())

    internal fun ringsJson() = JSONArray().apply { rings().forEach { put(pointsJson(it)) } }
}

/**
 * Several polygons drawn in the style of the multi-polygon.
 */
class MultiPolygon(id: Long) : Feature(id, Resources.getSystem().displayMetrics.density), StrokeStyle, FillStyle {

    private val polygons = ArrayList<Polygon>()
    internal var closed = false

    fun setClosed(b: Boolean) {
        closed = b
    }

    fun addPolygon(p: Polygon) {
        p.props = props
        p.closed = closed
        polygons.add(p)
    }

    fun polygons(): List<Polygon> = polygons

    override fun coordinates(): List<GeoPoint2> = polygons.flatMap { it.coordinates() }

    override fun geometryJson(): JSONObject =
        JSONObject().put("type", "MultiPolygon").put("coordinates", JSONArray().apply { polygons.forEach { put(it.ringsJson()) } })
}
