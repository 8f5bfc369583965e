/*
 * Stand-in: route calculation between map points needs a routing engine (see
 * navigation.RoutingProviders), so this fragment is never shown.
 */
package routeplanner

import androidx.fragment.app.Fragment

class CalcRouteOnMapFragment : Fragment() {
    fun onLongPress(x: Float, y: Float) = false
    fun handleBackPressed() = false
}
