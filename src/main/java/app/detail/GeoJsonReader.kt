/*
 * Turns GeoJSON text into a FeatureCollection of Point, LineString, Polygon and MultiPolygon
 * features. read loads the whole stream into a string, and parseString wraps it in a JSONObject.
 * parseJsonObject then resets the id counter and sends the root either to parseFeatureCollection
 * or directly to parseGeometry. Every coordinate pair passes through coordTransform into one
 * shared scratch GeoPoint before reaching a feature. Features without a numeric id draw ids from a
 * counter kept on the instance, so calls on one instance must not overlap.
 */
package app.detail

import android.content.Context
import app.export.ImportListener
import com.miberen.mapapp.GeoPointFiller
import com.miberen.mapapp.GeoPointSetter
import geo.GeoPoint
import R.AppLog
import feature.DefaultFeatureFactory
import feature.Feature
import feature.FeatureCollection
import feature.FeatureFactory
import feature.LineString
import feature.MultiPolygon
import feature.Point
import feature.Polygon
import feature.Resources2
import feature.ValueUnits
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The GeoJSON reader parses JSON objects or streams into a [FeatureCollection] object.
 *
 * The polygons inside a multi-polygon are given the next free id.
 */
class GeoJsonReader(
    ctx: Context,
    private val coordTransform: GeoPointSetter = GeoPointFiller()
) : UriStyleLoader() {

    /**
     * Passed to every Polygon this reader creates; it is assigned once in init from the
     * constructor's context.
     */
    private var featureFactory: FeatureFactory

    /**
     * Flag to create closed polygons.
     */
    private var closed: Boolean = false

    /**
     * Every parsed coordinate is written into this one object by coordTransform before it is given
     * to a feature constructor or addPoint.
     */
    private val scratchPoint = GeoPoint()

    /**
     * Reset to 1 at the start of each parseJsonObject call. For example, a MultiPolygon with no id
     * and two polygons takes 1 for itself and 2 and 3 for its polygons.
     */
    private var nextFeatureId = 1L

    init {
        featureFactory = DefaultFeatureFactory(ctx)
    }

    /**
     * Parse a GeoJSON "FeatureCollection" object.
     *
     * @return Returns the [FeatureCollection]; features of an [excluded] type or of an unsupported
     * geometry type are skipped.
     */
    private fun parseFeatureCollection(context: Context, geoJson: JSONObject, excluded: List<Resources2>?): FeatureCollection {
        val fc = FeatureCollection()

        // A root without a "features" array throws JSONException; read catches it, while direct
        // callers of parseString receive it.
        val featuresArray = geoJson.getJSONArray("features")
        val numFeatures = featuresArray.length()

        for (i in 0 until numFeatures) {
            val feature = featuresArray.getJSONObject(i)
            // A feature with no properties object yields a null map, which is later stored on the
            // feature as is.
            val properties = if (feature.has("properties")) feature.getJSONObject("properties") else null
            val map = if (properties != null) {
                val hashMap = HashMap<String, String>()
                for (key in properties.keys()) {
                    // Every property value is read with getString into a flat String-to-String
                    // map.
                    hashMap[key] = properties.getString(key)
                }
                hashMap
            } else {
                null
            }
            // "geometry" is required; a feature without it throws JSONException and aborts the
            // whole collection.
            val geometry = feature.getJSONObject("geometry")
            // Only a numeric id is kept. A string id such as "a1" gives null, so parseGeometry
            // assigns the next counter value instead.
            val id = if (feature.opt("id") is Number) feature.getLong("id") else null
            val geoFeature = parseGeometry(context, geometry, id)

            // parseGeometry returns null for an unknown geometry type or an empty LineString, and
            // that feature is skipped.
            geoFeature?.also { geo ->
                map?.also { m ->
                    m["title"]?.also { title ->
                        geo.setTitle(title)
                        // Title and description move from the property map onto the feature, so
                        // the stored properties hold only the remaining keys.
                        m.remove("title")
                    }
                    m["description"]?.also { desc ->
                        geo.setDescription(desc)
                        m.remove("description")
                    }
                }

                // Exclusion is checked only after parsing, so a skipped feature without its own id
                // has still used up a counter value.
                val rsId = ValueUnits.typeOf(geo)
                if (excluded == null || !excluded.contains(rsId)) {
                    fc.add(geo)
                    // Properties are attached only to features that pass the exclusion check.
                    geo.setProperties(map)
                }
            }

        }

        return fc
    }

    /**
     * Parses a Geometry object into a [Feature].
     */
    private fun parseGeometry(context: Context, geometry: JSONObject, id: Long?) : Feature? {
        // Returns the current counter value, then advances it, so ids handed out in one document
        // are unique.
        fun nextFeatureId(): Long {
            val id = nextFeatureId
            nextFeatureId++
            return id
        }

        var ret: Feature? = null
        val type = geometry.getString("type")

        // The id is resolved before the type is checked, so even an unsupported geometry consumes
        // a counter value when no id was given.
        val vId = id ?: nextFeatureId()

        when (type) {
            "Point" -> {
                val pointArray = geometry.getJSONArray("coordinates")
                // Only the first two positions are read; a third, altitude value in the coordinate
                // array is ignored here and in every branch below.
                val x = pointArray.getDouble(0)
                val y = pointArray.getDouble(1)
                coordTransform.fill(x, y, scratchPoint)
                val p = Point(context, vId, scratchPoint)

                ret = p

            }
            "LineString" -> {
                val pointsArray = geometry.getJSONArray("coordinates")
                // An empty coordinate array leaves ret null, so the caller drops the feature.
                if (pointsArray.length() > 0) {
                    val lineString = LineString(context, vId)
                    val numPoints = pointsArray.length()
                    for (j in 0 until numPoints) {
                        val pArray = pointsArray.getJSONArray(j)
                        val x = pArray.getDouble(0)
                        val y = pArray.getDouble(1)
                        // Points for which coordTransform.fill returns false are left out of the
                        // line.
                        if (coordTransform.fill(x, y, scratchPoint)) {
                            lineString.addPoint(scratchPoint)
                        }
                    }
                    ret = lineString
                }
            }
            "Polygon" -> {
                val polygons = geometry.getJSONArray("coordinates")
                val numPolygon = polygons.length()
                val polygon = Polygon(vId, featureFactory)

                for (polygonIndex in 0 until numPolygon) {

                    // Ring 0 is the outer boundary and is added directly. Each later ring is a
                    // hole, bracketed by beginRing and endRing.
                    if (polygonIndex > 0) polygon.beginRing()
                    val polygonArray = polygons.getJSONArray(polygonIndex)
                    val numPointsInPolygon = polygonArray?.length() ?: 0
                    for (j in 0 until numPointsInPolygon) {
                        val pArray = polygonArray.getJSONArray(j)
                        val x = pArray.getDouble(0)
                        val y = pArray.getDouble(1)
                        if (coordTransform.fill(x, y, scratchPoint)) {
                            polygon.addPoint(scratchPoint)
                        }
                    }
                    if (polygonIndex > 0) polygon.endRing()
                }
                ret = polygon
            }
            "MultiPolygon" -> {
                val multiPolygon = MultiPolygon(vId)
                multiPolygon.setClosed(closed)

                val polygons = geometry.getJSONArray("coordinates")
                val numPolygon = polygons.length()
                for (polygonIndex in 0 until numPolygon) {
                    // Each member polygon takes a fresh counter id, even when the MultiPolygon
                    // itself kept an id from the JSON. For example, "id": 7 with two polygons
                    // gives member ids 1 and 2.
                    val polygon = Polygon(nextFeatureId(), featureFactory)
                    val polygonArray = polygons.getJSONArray(polygonIndex)
                    val numPointsInPolygon = polygonArray.length()
                    // Same ring rule as a single Polygon: index 0 is the outer ring and later
                    // indices are holes.
                    for (ringIdx in 0 until numPointsInPolygon) {
                        if (ringIdx > 0) polygon.beginRing()
                        val ringArray = polygonArray.getJSONArray(ringIdx)
                        val numPointsInRing = ringArray.length()
                        for (pointIndex in 0 until numPointsInRing) {
                            val ringPointArray = ringArray.getJSONArray(pointIndex)
                            val x = ringPointArray.getDouble(0)
                            val y = ringPointArray.getDouble(1)
                            if (coordTransform.fill(x, y, scratchPoint)) {
                                polygon.addPoint(scratchPoint)
                            }
                        }
                        if (ringIdx > 0) polygon.endRing()
                    }
                    multiPolygon.addPolygon(polygon)
                }

                ret = multiPolygon
            }
        }
        return ret
    }

    companion object {}

    /**
     * Returns null for a null stream or when the JSON is malformed, logging the JSONException. I/O
     * errors are not caught here and reach the caller.
     */
    override fun read(ctx: Context, stream: InputStream?, excluded: List<Resources2>?, listener: ImportListener?): FeatureCollection? {
        if (stream == null) return null

        var ret: FeatureCollection? = null

        try {
            // use closes the reader and with it the underlying stream, even when parsing throws.
            BufferedReader(InputStreamReader(stream)).use { r ->
                val content = r.readText()
                ret = parseString(ctx, content, excluded)
            }
        } catch (e: JSONException) {
            AppLog.logErrorTagged(e)
        }

        return ret
    }

    fun parseString(ctx: Context, geoJsonString: String, excluded: List<Resources2>? = null, listener: ImportListener? = null): FeatureCollection {
        return parseJsonObject(ctx, JSONObject(geoJsonString), excluded, listener)
    }

    fun parseJsonObject(ctx: Context, geoJson: JSONObject, excluded: List<Resources2>?, listener: ImportListener?): FeatureCollection {
        // Resetting here makes ids restart at 1 for each document, so parsing the same text twice
        // gives the same ids.
        nextFeatureId = 1L

        val t = geoJson.getString("type")
        // Any other root is parsed as a single bare geometry. A root of type "Feature" is read as
        // a collection holding that one feature.
        if (t == "FeatureCollection") {
            return parseFeatureCollection(ctx, geoJson, excluded)

        }
        if (t == "Feature") {
            // A lone Feature is wrapped in a one-element collection so that it gets the same
            // property, id and exclusion handling as a full collection.
            return parseFeatureCollection(ctx, JSONObject().put("features", JSONArray().put(geoJson)), excluded)
        }

        // For a bare geometry the exclusion list is not applied, and the feature always takes a
        // counter id.
        val fc = FeatureCollection()
        parseGeometry(ctx, geoJson, null)?.also {
            fc.add(it)
        }

        return fc
    }
}
