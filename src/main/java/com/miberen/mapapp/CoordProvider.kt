package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import geo.GeoPoint2

/**
 * Writes coordinates in one of the formats of [CoordFormatFactory].
 */
interface CoordProvider {
    fun getDisplayName(ctx: Context): String

    /** The position [lat], [lon] as text, its two parts joined by [sep]. */
    fun formatCoords(lat: Double, lon: Double, sep: String): String

    fun format(p: GeoPoint2): String = formatCoords(p.latitude, p.longitude, ", ")

    /** The north-west and the south-east corner of [bb]. */
    fun formatBounds(bb: BoundingBox): String = formatCoords(bb.north, bb.west, ", ") + " – " + formatCoords(bb.south, bb.east, ", ")

    fun formatList(points: List<GeoPoint2>, sep: String): String = points.joinToString(sep) { format(it) }
}

/**
 * Base of the coordinate formats.
 */
abstract class CoordFormatterBase : CoordProvider
