package com.miberen.mapapp

import geo.GeoPoint

/**
 * [GeoPointSetter] that writes the given coordinates into the reused [GeoPoint] without conversion.
 */
class GeoPointFiller : GeoPointSetter {
    override fun fill(x: Double, y: Double, reuseGP: GeoPoint): Boolean {
        // x and y are passed swapped, y first; this never fails, so it always returns true.
        reuseGP.set(y, x)
        return true
    }
}
