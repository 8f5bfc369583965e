package routeplanner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.listeners.RouteOverlay
import app.routing.RouteOverlayFactory
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R
import geo.BoundingBox
import geo.GeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.RouteBundle
import model.RouteInfo
import navigation.RoutingProviders
import R.AppLog
import R.MeasureValue
import R.UnitFormatter
import search.ReverseGeocodeRunner

/**
 * Calculates a route on the map, as TileMapTouchHandler.calcRouteFrom and calcRouteBetween add it
 * ("startPoint", "endPoint", "fetchStartName"): from the start, named by reverse geocoding when
 * asked, to the end, or to the place of a long press ([onLongPress]) when only a start is given.
 * The selected provider (RoutingProviders.getSelected) is asked in as many requests as
 * RouteOverlayFactory.getRequestCount says; the route is drawn inside its corridor (overlay 14), and
 * Save stores it, with its provider and profile, through the map's save dialog.
 */
class CalcRouteOnMapFragment : Fragment() {

    private lateinit var start: GeoPoint
    private var end: GeoPoint? = null
    private var startName: String? = null
    private var route: RouteBundle? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.calc_route_on_map, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        start = BundleCompat.getParcelable(args, "startPoint", GeoPoint::class.java)!!
        end = BundleCompat.getParcelable(args, "endPoint", GeoPoint::class.java)
        view.findViewById<View>(R.id.bt_save).setOnClickListener { save() }
        if (args.getBoolean("fetchStartName")) {
            ReverseGeocodeRunner.reverseNominatim(requireContext(), start.latitude, start.longitude) { name ->
                startName = name
                if (isAdded) showRoute()
            }
        }
        calculate()
    }

    /** A long press sets the end when only a start was given, and the route is calculated. */
    fun onLongPress(x: Float, y: Float): Boolean {
        if (end != null) return false
        end = (activity as BaseMapActivity).getMapView().screenToWorld(x, y, GeoPoint()) ?: return false
        calculate()
        return true
    }

    /** The back key is not taken here: the map removes the fragment. */
    fun handleBackPressed() = false

    private fun calculate() {
        route = null
        showRoute()
        val to = end ?: return
        val ctx = requireContext().applicationContext
        val provider = RoutingProviders.getSelected(ctx) ?: return
        val profile = RouteOverlayFactory.getSupportedItems(ctx, provider).firstOrNull()?.tileSource?.name ?: return
        val points = listOf(start, to)
        // the definition points split into consecutive parts, one request each
        val legs = points.size - 1
        val n = RouteOverlayFactory.getRequestCount(ctx, provider, points).coerceIn(1, legs)
        val parts = (0 until n).map { points.subList(it * legs / n, (it + 1) * legs / n + 1) }
        lifecycleScope.launch {
            val results = withContext(Dispatchers.IO) {
                parts.map { runCatching { provider.calculate(ctx, it, profile) }.onFailure { AppLog.logError(it) }.getOrNull() }
            }
            if (results.any { it == null }) return@launch showError()
            val contour = ArrayList<GeoPoint>()
            results.forEach { contour.addAll(if (contour.isEmpty()) it!!.contour!! else it!!.contour!!.drop(1)) }
            val info = RouteInfo(-1L, getString(R.string.defaultRouteName)).apply {
                distance = results.sumOf { it!!.routeInfo.distance }
                routeTime = results.sumOf { it!!.routeInfo.routeTime }
                this.provider = results[0]!!.routeInfo.provider
                this.profile = profile
            }
            route = RouteBundle(info, BoundingBox.fromPoints(contour), points, contour)
            val overlay = RouteOverlay(ctx).apply { showRoute(0L, contour) } // id 0: no stored route has it
            (activity as BaseMapActivity).getOverlayManager()?.setOverlay(OVERLAY_ID, overlay)
            (activity as BaseMapActivity).getMapView().invalidate()
            showRoute()
        }
    }

    /** Shows start and end, and the route's length and time once it is calculated. */
    private fun showRoute() {
        val v = view ?: return
        val coords = CoordFormatFactory.fromDefaultPreferences(requireContext())
        val to = end?.let { coords.format(it) } ?: getString(R.string.dest)
        v.findViewById<TextView>(R.id.tv_name).text = "${startName ?: coords.format(start)} – $to"
        v.findViewById<TextView>(R.id.tv_distance).text = route?.routeInfo?.let {
            getString(R.string.routeLengthFormat, UnitFormatter.formatDistance(it.distance, MeasureValue()).format(requireContext())) +
                ", " + UnitFormatter.formatDuration(it.routeTime, null).format(requireContext())
        }
        v.findViewById<View>(R.id.bt_save).isEnabled = route != null
    }

    private fun showError() {
        view?.findViewById<TextView>(R.id.tv_distance)?.setText(R.string.error)
    }

    private fun save() {
        val r = route ?: return
        (activity as BaseMapActivity).mapController?.showSaveRouteDialog(false, r)
    }

    override fun onDestroyView() {
        (activity as? BaseMapActivity)?.getOverlayManager()?.removeOverlay(OVERLAY_ID)
        super.onDestroyView()
    }

    companion object {
        private const val OVERLAY_ID = 14
    }
}
