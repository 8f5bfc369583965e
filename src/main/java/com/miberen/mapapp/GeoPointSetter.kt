package com.miberen.mapapp

import geo.GeoPoint

/**
 * Turns a coordinate pair of a file (x, y) into a geographic position.
 */
interface GeoPointSetter {
    /**
     * Writes the position of [x], [y] into [reuseGP].
     *
     * @return False when the pair has no position, so it is to be skipped.
     */
    fun fill(x: Double, y: Double, reuseGP: GeoPoint): Boolean
}
