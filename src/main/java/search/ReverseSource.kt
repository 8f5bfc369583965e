package search

/**
 * Reverse geocoding: a blocking lookup of the address at a position.
 */
interface ReverseSource {

    /**
     * @return the address at [lat]/[lon], or null when none was found or the lookup failed.
     */
    fun getAddress(lat: Double, lon: Double): String?
}
