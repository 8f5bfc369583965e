/*
 * Stand-in: the marker styles of mapedit.WaypointEditController (a stand-in, see there).
 */
package utils

open class MarkerStyle {
    class Symbol(val type: MarkerSymbols.Type) : MarkerStyle()
}

object MarkerSymbols {
    enum class Type { CUSTOM }
}
