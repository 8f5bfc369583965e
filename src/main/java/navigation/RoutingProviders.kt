package navigation

import android.content.Context
import geo.GeoPoint
import model.RouteBundle
import routeprovider.LayerRegistry
import routeprovider.OnlineRouteProvider

/**
 * The routing providers a route on the map (routeplanner.CalcRouteOnMapFragment) is calculated
 * with: the app's online provider ([OnlineRouteProvider]).
 */
object RoutingProviders {

    /**
     * A routing provider: its limits and profiles ([LayerRegistry]) and the route it calculates.
     */
    interface Provider : LayerRegistry {
        /** True when it calculates without the network. */
        fun isOfflineCapable(): Boolean

        /**
         * The route through the definition [points] for [profile], with its provider and profile
         * in its info; null when the provider gave none.
         */
        fun calculate(ctx: Context, points: List<GeoPoint>, profile: String): RouteBundle?
    }

    fun getSelected(ctx: Context): Provider? = OnlineRouteProvider
}
