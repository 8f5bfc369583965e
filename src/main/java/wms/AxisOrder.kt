package wms

/**
 * Order of the coordinates in a request's BBOX: XY (east, north) or YX (as WMS 1.3.0 asks for
 * EPSG:4326).
 */
enum class AxisOrder {
    XY, YX
}
