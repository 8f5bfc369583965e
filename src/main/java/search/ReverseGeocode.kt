package search

import geo.GeoPoint2

/**
 * Convenience method
 *
 * @param gp The [GeoPoint2] to reverse geocode
 * @return The address as string
 */
fun ReverseSource.reverseGeocode(gp: GeoPoint2): String? {
    // Only unpacks the point; a failed or empty lookup stays null.
    return getAddress(gp.latitude, gp.longitude)
}
