/*
 * Shows one stored route in a map panel and lets the user start, export, edit, delete, hide, style
 * or cache it. onCreate attaches the fragment to the route database and to the default shared
 * preferences, and onDestroy detaches both. onCreateView wires every button and then calls
 * loadRouteDetails. That call reads the route on a background dispatcher, fills the views on the
 * main thread, and only then stores the id that the buttons use. Database changes and style
 * preference changes both lead back into the legend and text views.
 */
package app.featureinfo2

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.provider.BaseColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import res.DimenRes
import com.miberen.mapapp.LineWidthPrefs
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.RouteSaver
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView

import cache.CacheMapType
import app.routedb.RouteDatabase

import R.DateUtils
import R.FragmentLauncher
import R.MeasureValue
import R.UnitFormatter
import R.setStringOrHide

import dialogs.DbItemFragment
import app.dialogs.RouteEditFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as its own route change listener and preference change listener, so the registrations in
 * onCreate and the removals in onDestroy must stay paired.
 */
class RouteDetailsFragment : LongIdFragment<Long>(), RouteChangeListener, OnSharedPreferenceChangeListener {

    /**
     * Holds -1 until loadRouteDetails has finished a load, so the start and export actions do
     * nothing before the first route is shown.
     */
    private var routeId = -1L

    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvSpeed: TextView

    private lateinit var routeManager: RouteDatabase

    private lateinit var dateUtils: DateUtils

    private lateinit var mapLegendView: MapLegendView

    private lateinit var btStartRoute: Button

    private lateinit var containerPeek: View

    /**
     * One formatter instance is reused for every distance shown in tvDistance.
     */
    private val distanceFormatter: MeasureValue = MeasureValue()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()
        routeManager = RouteDatabase.get(context)
        // Registered here so that onItemsChanged can reload the panel when this route is edited
        // elsewhere.
        routeManager.addChangeListener(this)

        dateUtils = DateUtils(context)

        // Lets onSharedPreferenceChanged restyle the legend while the panel is open.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(AppResourceIds.LAYOUT_ROUTE_DETAILS, container, false)

        containerPeek = view.findViewById(ViewIds.Container_peek_content)
        // Posting defers the measurement until after layout, when containerPeek.isLaidOut can be
        // true and getPeekHeight can use the real content height instead of the default dimension.
        containerPeek.post {
            updatePeekHeight()
        }

        mapLegendView = view.findViewById(ViewIds.MapLegendView_route_details_legend)
        mapLegendView.type = MapLegendView.Type.LINE

        tvName = view.findViewById(ViewIds.tv_name)
        tvDesc = view.findViewById(ViewIds.tv_desc)
        tvActivity = view.findViewById(ViewIds.tv_activity)
        tvDate = view.findViewById(ViewIds.tv_date)
        tvDistance = view.findViewById(ViewIds.tv_distance)
        tvSpeed = view.findViewById(ViewIds.tv_speed)

        btStartRoute = view.findViewById(ViewIds.bt_start_route)
        btStartRoute.setOnClickListener {
            loadRouteData()
        }

        view.findViewById<Button>(ViewIds.bt_export_table).setOnClickListener {
            // Sends a one-element id array, so the receiving activity gets the same shape it would
            // get for several routes.
            if (routeId != -1L) {
                val intent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
                intent.putExtra("routeIds", longArrayOf(routeId))
                startActivity(intent)
            }
        }
        view.findViewById<Button>(ViewIds.bt_edit).setOnClickListener {
            val routeEditFragment = RouteEditFragment()
            routeEditFragment.arguments = Bundle().apply {
                // The edit dialog receives the route id under the standard row id key.
                putLong(BaseColumns._ID, routeId)
            }
            FragmentLauncher.launch(activity, routeEditFragment)
        }
        view.findViewById<Button>(ViewIds.bt_delete).setOnClickListener {
            val dbItemFragment = DbItemFragment()
            val args = Bundle()
            args.putInt("dbItemType", 3)
            args.putLongArray("dbItemIDs", longArrayOf(routeId))

            dbItemFragment.arguments = args
            FragmentLauncher.launch(activity, dbItemFragment)
        }
        view.findViewById<Button>(ViewIds.bt_hide).setOnClickListener {
            val activity = activity as TileMapActivity
            val routeOverlay = activity.getOverlayManager()?.getRouteOverlay()
            // The route is removed from the overlay before the map view is redrawn and the panel
            // closed.
            routeOverlay?.removeRoutes(listOf(routeId))
            activity.mapView.redraw()
            hide()
        }

        val context = requireContext()
        val ibMore = view.findViewById<Button>(ViewIds.bt_more)
        // A new popup is built on each tap, and its two entries are told apart by the companion
        // constants.
        ibMore.setOnClickListener {
            val popup = PopupMenu(context, ibMore)
            val menu = popup.menu
            menu.add(0, MENU_SAVE_TO_FILE, 0, ResourceIds.cache_map)
            menu.add(0, MENU_ROUTE_COLOR, 0, ResourceIds.route_style)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    MENU_ROUTE_COLOR -> {
                        val intent = Intent(activity, V11RouteStylePreferenceActivity::class.java)
                        intent.putExtra("routeId", routeId)
                        startActivity(intent)
                        true
                    }
                    MENU_SAVE_TO_FILE -> {
                        // When the layer check fails or the map has no tiled layer, nothing is
                        // launched, but the item still returns true and counts as handled.
                        if ((activity as TileMapActivity).isLayerUsable()) {
                            val baseMapActivity = requireActivity() as TileMapActivity
                            val intent = Intent(baseMapActivity, CacheMapSpecifyZoomActivity::class.java)
                            val mapView = baseMapActivity.mapView
                            val tcLayer = mapView.tiledMapLayer
                            if (tcLayer != null) {
                                val mapTileCacheInfo = tcLayer
                                // Only the enum ordinal is sent, so reordering CacheMapType
                                // constants changes what the receiver reads.
                                intent.putExtra("cacheMapType", CacheMapType.Route.ordinal)
                                intent.putExtra("trackOrRouteId", routeId)
                                intent.putExtra("tcId", tcLayer.id)
                                val uuid = mapTileCacheInfo.getAttributionText()
                                // baseLayerUUID is left out entirely when the layer has no
                                // attribution text.
                                if (uuid != null) {
                                    intent.putExtra("baseLayerUUID", uuid)
                                }
                                intent.putExtra("zoomStart", tcLayer.maxZoomLevel)
                                intent.putExtra("baseScale", mapView.baseScale)
                                baseMapActivity.startActivity(intent)
                            }
                        }
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        // This local shadows the field, so the field stays -1 here and is set only inside
        // loadRouteDetails.
        val routeId = arguments?.getLong("routeId", -1L) ?: -1L

        loadRouteDetails(requireContext(), routeId)

        return view
    }

    override fun onDestroy() {
        routeManager.removeChangeListener(this)
        // The context may already be gone at destroy time, in which case the preference listener
        // is not unregistered.
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    private fun updatePeekHeight() {
        context?.let {
            // Does nothing if the fragment is detached or bottomSheetBehavior is null.
            bottomSheetBehavior?.peekHeight = getPeekHeight(it)
        }
    }

    /**
     * Starts the selected route via the tracking service and closes the panel.
     */
    private fun loadRouteData() {
        // With no route loaded, the panel stays open and nothing is started.
        if (routeId == -1L) {
            return
        }

        val activity = requireActivity()
        // The route starts only when the host is a TileMapActivity with a tracking binder, but
        // hide runs in every case past the id check.
        if (activity is TileMapActivity) {
            activity.trackingBinder()?.let { mapActivityControl ->
                RouteSaver.startRoute(activity, mapActivityControl, false, routeId) { res ->
                    if (res.success) {
                        val trackId = res.trackId
                        // A missing track id becomes an empty array rather than an array holding
                        // -1. A failed result is ignored.
                        val routeIds = if (trackId != null) longArrayOf(trackId) else longArrayOf()
                        activity.onRouteStarted(routeIds, res.details)
                    }
                }
            }
        }
        // The panel closes at once and does not wait for the startRoute callback.
        hide()
    }

    override fun onItemsChanged(type: RouteChangeListener.ChangeKind, ids: LongArray) {
        // Reloads only for route changes while attached, and only when the changed ids include the
        // route currently shown.
        if (type == RouteChangeListener.ChangeKind.ROUTE && isAdded) {
            context?.let {
                if (ids.contains(routeId)) {
                    loadRouteDetails(it, routeId)
                }
            }
        }
    }

    /**
     * Must be called after onCreateView, because it writes to the lateinit views. A null result
     * from getRouteInfo skips every update, and the stored id then stays unchanged.
     */
    fun loadRouteDetails(ctx: Context, routeId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Default) {
                routeManager.getRouteInfo(routeId)
            }?.also { route ->
                val activity = activity as? TileMapActivity ?: return@also

                activity.getOverlayManager()?.getRouteOverlay()?.also {
                    // The legend takes the same colour the overlay uses to draw this route.
                    val color = it.colorFor(routeId)
                    mapLegendView.setLineColor(color)
                    mapLegendView.invalidate()
                }

                tvName.text = route.name
                // Description and activity are optional and are shown through setStringOrHide.
                tvDesc.setStringOrHide(route.description)
                tvActivity.setStringOrHide(route.activity)
                tvDate.text = dateUtils.formatDate(route.time)
                tvDistance.text = UnitFormatter.formatDistance(route.distance, distanceFormatter).format(ctx)

                trackingBinder()?.apply {
                    // In either of these two tracking states the start button is hidden.
                    btStartRoute.visibility = if (stateValue == 32 || stateValue == 1024) View.GONE else View.VISIBLE
                }

                // The id is stored last, so the buttons act on a route only after its details are
                // on screen.
                this@RouteDetailsFragment.routeId = routeId //remember route id

                // Runs after the text is set, because the new content can change the peek
                // container's height.
                updatePeek()
            }
        }
    }

    override fun getPeekHeight(ctx: Context): Int {
        // For example, a laid-out container 200 px tall with a 16 px padding dimension gives a
        // peek height of 216 px. Before layout, the default dimension is used.
        if (containerPeek.isLaidOut) {
            return containerPeek.height + resources.getDimensionPixelSize(DimenRes.peek_height_padding)
        }
        return resources.getDimensionPixelSize(DimenRes.peek_height_default)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null || key == null) return

        if (key == "pref_route_style_color") {
            // The current legend colour is the fallback if the key has no int value, and
            // postInvalidate allows the redraw request from any thread.
            mapLegendView.setLineColor(sharedPreferences.getInt(key, mapLegendView.getLineColor()))
            mapLegendView.postInvalidate()
        } else if (key == "pref_track_style_line_width_int") {
            // The width comes from LineWidthPrefs using both the context and the changed
            // preferences.
            mapLegendView.setLineWidth(LineWidthPrefs.getLineWidth(requireContext(), sharedPreferences))
            mapLegendView.postInvalidate()
        }
    }

    companion object {
        /**
         * These values serve as popup item ids and must stay distinct from each other.
         */
        internal const val MENU_SAVE_TO_FILE = 9
        private const val MENU_ROUTE_COLOR = 8
    }
}
