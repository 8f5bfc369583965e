package routeprovider

import android.content.Context

/**
 * The routing providers and their limits, as app.routing.RouteOverlayFactory reads them (the
 * app's one provider is [OnlineRouteProvider]).
 */
interface LayerRegistry {
    /** The most route definition points one request takes. */
    fun maxPoints(): Int

    /** The most requests one route may be split into. */
    fun maxRequests(): Int

    /** The longest route in km one request takes; -1 for no limit. */
    fun maxDistanceKm(): Int

    /** The providers for the [language]. */
    fun routeProviders(ctx: Context, language: String): List<TileRetrieveTask>
}

/**
 * One routing provider; [tileSource] names it as the ignoredProviders array lists it.
 */
class TileRetrieveTask(val tileSource: Source) {
    class Source(val name: String)
}
