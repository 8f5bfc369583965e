package app.listeners

import android.content.Context
import feature.Resources2
import geo.GeoPoint2

/**
 * Something on the map hit by a touch: its id, its kind and its position.
 */
open class UnknownMarket(val id: Long, val type: Resources2) {

    private var position: GeoPoint2? = null

    fun setLocation(loc: GeoPoint2) {
        position = loc
    }

    fun getLocation(): GeoPoint2? = position

    open fun getLabel(ctx: Context): String = type.string(ctx)
}
