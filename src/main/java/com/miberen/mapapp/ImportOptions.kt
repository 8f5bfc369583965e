package com.miberen.mapapp

/**
 * How a file is imported: with [reducePoints], an imported route keeps a reduced set of route
 * points and the read points as its contour.
 */
class ImportOptions(private val reducePoints: Boolean = false) {
    fun reducePoints() = reducePoints
}
