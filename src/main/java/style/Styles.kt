package style

/**
 * Style of a point feature, drawn as a marker.
 */
interface MarkerStyle {
    var color: Int
    var size: Size
    /** Symbol (waypoint icon) id as text, empty for none. */
    var symbol: String

    enum class Size { Small, Medium, Large }
}

/**
 * Style of an outline (line strings, polygon borders).
 */
interface StrokeStyle {
    var strokeColor: Int
    var strokeWidth: Float
    var strokeOpacity: Float
}

/**
 * Style of a filled area (polygons).
 */
interface FillStyle {
    var fillColor: Int
    var fillOpacity: Float
}
