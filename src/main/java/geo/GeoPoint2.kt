package geo

/**
 * A read-only geographic position in WGS84 degrees; [altitude] in metres, 0 when unknown.
 */
interface GeoPoint2 {
    val latitude: Double
    val longitude: Double
    val altitude: Double get() = 0.0
}
