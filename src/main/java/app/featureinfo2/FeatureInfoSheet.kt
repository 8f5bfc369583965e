/*
 * Shows a bottom sheet for a chosen map point, with its distance and bearing from the last known
 * location, its formatted coordinates, and optionally a reverse-geocoded name and an elevation
 * fetched in the background. onCreateView binds the views and, when the arguments carry "gp",
 * calls showFeature. showFeature fills the rows, creates a fresh unsaved Waypoint and then calls
 * loadExtraInfo. The async callbacks compare the waypoint they captured with the current one and
 * drop stale results. Preference changes only set pendingRefresh, and onResume consumes it by
 * running showFeature again for the same point.
 */
package app.featureinfo2

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.AppLimits
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.ElevationFetcher
import com.miberen.mapapp.ErrorCallback
import com.miberen.mapapp.MapMarkerHandler
import com.miberen.mapapp.RouteSaver
import com.miberen.mapapp.R
import com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity
import com.miberen.mapapp.view.TitledGroupView
import common.R as CommonR
import com.miberen.mapapp.CitiesDbProvider as AddressProvider
import app.routedb.PlaceDatabase
import dialogs.CoordsDialogFragment
import dialogs.DbItemFragment
import search.PhotonReverseGeocoder
import search.reverseGeocode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import geo.GeoPoint
import model.Waypoint
import org.json.JSONException
import app.routing.RouteOverlayFactory
import R.AppLog
import R.FragmentLauncher
import R.GeoCalc
import R.LocationUtils
import R.MapLauncher
import R.MeasureValue
import R.PermissionUtils
import R.UnitFormatter

class FeatureInfoSheet : LongIdFragment<GeoPoint>(), MapMarkerHandler.Listener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Always true, so the hosting bottom sheet keeps a collapsed peek state, sized by
     * getPeekHeight.
     */
    override val isPeekEnabled: Boolean
        get() = true

    /**
     * Set by onSharedPreferenceChanged and cleared in onResume, so the sheet is redrawn when the
     * user comes back, for example from the marker settings screen opened from the menu.
     */
    private var pendingRefresh = false

    /**
     * showFeature replaces both fields together; the waypoint's identity also serves as a token
     * that marks which point a pending async result belongs to.
     */
    private var selectedFeature: GeoPoint? = null
    private var waypoint: Waypoint? = null
    private lateinit var containerPeek: View
    private lateinit var imageIcon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var titledGroupView: TitledGroupView
    private lateinit var tvDescription: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btWeather: Button
    private lateinit var btRoute: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btExtra: Button
    private lateinit var btMore: Button

    private lateinit var coordProvider: CoordProvider

    private val geoCalc = GeoCalc()

    /**
     * Coroutines start on the main thread, so their UI updates need no thread switch. onDestroy
     * cancels this scope, which stops any reverse geocoding still running.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * The name and elevation lookups run only with location permission, but showCoords runs in
     * every case and is told whether permission was granted.
     */
    private fun loadExtraInfo(ctx: Context, c: GeoPoint) {
        // Captured before any async work starts. If showFeature runs again meanwhile, `wp !==
        // waypoint` holds and the late result is ignored.
        val wp = waypoint
        val hasPermission = PermissionUtils.hasLocationPermission(ctx)
        if (hasPermission) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            if (prefs.getBoolean("mrkr.fetch_loc", false)) {
                scope.launch {
                    val name = withContext(Dispatchers.IO) {
                        // The network lookup runs on the IO dispatcher, and the code resumes on
                        // Main to touch the views.
                        PhotonReverseGeocoder().reverseGeocode(c)
                    }
                    // isAdded keeps a result that arrives after detachment from touching views or
                    // resources.
                    if (name != null && isAdded && wp === waypoint) {
                        waypoint?.name = name
                        tvName.text = name

                        /* Setting the name may have changed the height of the info box.
                         * Apply the new measured peek height to the bottom sheet behavior. */
                        containerPeek.postDelayed({
                            context?.also { ctx ->
                                bottomSheetBehavior?.peekHeight = getPeekHeight(ctx)
                            }
                        }, 100)

                        // updatePeek runs at once, while the delayed post re-reads the peek height
                        // after the longer name has been laid out.
                        updatePeek()
                    }
                }
            }

            if (prefs.getBoolean("mrkr.fetch_height", false)) {
                // The row stays hidden until a valid height arrives, so a failed fetch leaves no
                // stale value from an earlier point.
                tvElevation.visibility = View.GONE
                ElevationFetcher.fetchElevation(ctx, c, { jo ->
                    if (!isAdded || wp !== waypoint) return@fetchElevation

                    try {
                        // Reads the first element of the "result" array. A missing array or an
                        // empty one throws JSONException, which is logged and leaves the row
                        // hidden.
                        val resultJo = jo.getJSONArray("result").getJSONObject(0)
                        if (resultJo != null && resultJo.has("height")) {
                            val elevation = resultJo.getDouble("height")
                            waypoint?.apply {
                                // Stores the height on the waypoint, so saving or editing it
                                // afterwards carries the elevation.
                                this.altitude = elevation
                            }

                            tvElevation.text =
                                "${getString(R.string.elevation)}: ${UnitFormatter.formatAltitude(elevation, null).format(ctx)}"
                            tvElevation.visibility = View.VISIBLE
                        }
                    } catch (je: JSONException) {
                        AppLog.logError(je)
                    }
                }, HeightCallback())
            } else {
                // Hidden when permission is granted and height fetching is turned off.
                tvElevation.visibility = View.GONE
            }
        }

        showCoords(ctx, c, tvCoordsPlugin, hasPermission)
    }

    /**
     * Uses the waypoint's name whenever it is non-null, even an empty one, and formats the
     * coordinates only when there is no waypoint or its name is null.
     */
    private fun formatCoords(featureInfo: GeoPoint): String? {
        var coordsLocStr: String? = null
        waypoint?.name?.let {
            coordsLocStr = it
        } ?: run {
            coordsLocStr = coordProvider.format(featureInfo)
        }
        return coordsLocStr
    }

    /**
     * Returns false only when no point is shown. Reaching the app limit returns true without
     * opening anything, and so does a successful launch.
     */
    private fun addWaypointFromMap(): Boolean {
        val wp = waypoint ?: return false
        val act = requireActivity()
        if (AppLimits.isLimitReached(act)) return true

        // A blank name is replaced by a unique name built from the generic waypoint label before
        // the waypoint is handed to the add screen.
        if (wp.name.isBlank()) {
            context?.let { ctx ->
                val wpMan = PlaceDatabase.get(ctx)
                wp.name = wpMan.createUniqueName(getString(CommonR.string.waypoint))
            }
        }

        val intent = Intent(activity, AddWaypointFromMapActivity::class.java)
        intent.putExtra("wp", wp)
        startActivity(intent)
        return true
    }

    /**
     * Passes the unsaved waypoint as a one-element "tmpWPs" list with item type 0; nothing is
     * written to the database here.
     */
    private fun openWaypointEditor() {
        val wp = waypoint ?: return
        val act = requireActivity()
        val f = DbItemFragment()
        val bundle = Bundle()
        bundle.putInt("dbItemType", 0)
        bundle.putParcelableArrayList("tmpWPs", arrayListOf(wp))
        f.arguments = bundle
        FragmentLauncher.launch(act, f)
    }

    /**
     * An id other than -1 with a bound service means the waypoint is already stored, so it is
     * tracked directly. Otherwise it is stored first with the current map zoom, and goto starts
     * with the returned id. Without a service it is still stored, but no goto starts.
     */
    private fun saveAndTrack() {
        val wp = waypoint ?: return
        val act = activity
        if (act is BaseMapActivity) {
            val service = act.trackingBinder()
            if (wp.id != -1L && service != null) {
                RouteSaver.trackWaypoint(act, service, wp)
            } else {
                // store the waypoint first, then start goto with its new id
                val wpMan = PlaceDatabase.get(act)
                wp.zoom = act.getMapView().zoomLevel
                val id = wpMan.addWaypoint(wp, false)
                val loc = wp.toLocation()
                if (service != null) {
                    try {
                        service.startGoto(loc.latitude, loc.longitude, wp.name, id)
                    } catch (e: RemoteException) {
                        AppLog.logError(e)
                    }
                }
            }
            // The sheet closes only when hosted by the map, after either branch.
            hide()
        }
    }

    private fun stopTracking() {
        trackingBinder()?.stopGoto()
    }

    /**
     * Distance, bearing and the route button need a last known location. The waypoint is created
     * near the end, after the synchronous rows, and loadExtraInfo must follow it because it
     * captures that waypoint.
     */
    fun showFeature(ctx: Context, featureInfo: GeoPoint) {

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        val lastKnownLocation = LocationUtils.lastKnownLocation(ctx)
        if (lastKnownLocation != null) {
            val dist = geoCalc.distance(featureInfo, lastKnownLocation)
            tvDistance.text = UnitFormatter.formatDistance(dist, null).format(ctx)
            tvDistance.visibility = View.VISIBLE

            val showBearing = prefs.getBoolean("mrkr_bear", true)

            if (showBearing) {
                val heading = geoCalc.bearing(lastKnownLocation, featureInfo)
                tvBearing.text =
                    StringBuilder(getString(R.string.bearing)).append(": ").append(
                        UnitFormatter.formatBearing(heading.toFloat(), null)
                            .format(ctx, MeasureValue.DisplayStyle.NORMAL)
                    ).toString()

                tvBearing.visibility = View.VISIBLE
            } else {
                tvBearing.visibility = View.GONE
            }

            val activity = requireActivity()
            // The route button is shown only when the routing feature is enabled and the map
            // activity's controller reports that it can route; the click routes to this point,
            // labelled by formatCoords.
            if (RouteOverlayFactory.isFeatureEnabled(activity.application)) {
                val mapController = (activity as? BaseMapActivity)?.mapController
                if (mapController != null && mapController.canRoute()) {
                    btRoute.setOnClickListener {
                        onRouteClick(featureInfo, it)
                    }
                    btRoute.visibility = View.VISIBLE
                }
            }
        } else {
            tvDistance.visibility = View.GONE
        }

        AddressProvider.getInstance(ctx)
        btSearchNearby.visibility = View.GONE

        val coordsLocStr = coordProvider.format(featureInfo)

        tvCoords.text = coordsLocStr
        // The name row shows the coordinates until a reverse-geocoded name replaces them.
        tvName.text = coordsLocStr
        coordsContainer.visibility = View.VISIBLE

        setupGotoButton()

        // Replaces the listener set in onCreateView; both listeners open the waypoint editor.
        btShare.setOnClickListener {
            onShareClick(it)
        }
        btShare.isEnabled = true

        btWeather.visibility = View.GONE

        selectedFeature = featureInfo
        // An empty name and the current time mark a new, unsaved point, and the new object makes
        // results still pending for the previous point stale.
        waypoint = Waypoint("", featureInfo.latitude, featureInfo.longitude, System.currentTimeMillis())
        loadExtraInfo(ctx, featureInfo)

        updatePeek()
    }

    /**
     * Before the first layout, measuredHeight is not usable, so a fixed default is returned;
     * afterwards it is the peek container's height plus padding.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.measuredHeight + resources.getDimensionPixelSize(R.dimen.peek_padding)
        } else resources.getDimensionPixelSize(R.dimen.peek_height_default)
    }

    /**
     * Only has an effect when hosted by a BaseMapActivity that has an overlay manager; it then
     * caps the zoom at 25.
     */
    override fun applyMaxZoom() {
        activity?.also { a ->
            (a as? BaseMapActivity)?.also { mapActivity ->
                val om = mapActivity.getOverlayManager()

                om?.setMaxZoom(25)
            }
        }
    }

    override fun onHidden() {
        hide()
    }

    /**
     * The listener registered here is removed in onDestroy. coordProvider must exist before
     * onCreateView, because showFeature formats coordinates with it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        prefs.registerOnSharedPreferenceChangeListener(this)

        coordProvider = CoordFormatFactory.fromDefaultPreferences(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.sheet_feature_info, container, false)
        containerPeek = v.findViewById(R.id.container_peek)
        imageIcon = v.findViewById(R.id.iv_icon)
        tvName = v.findViewById(R.id.tv_name)
        tvElevation = v.findViewById(R.id.tv_elevation)
        tvBearing = v.findViewById(R.id.tv_bearing)
        tvDistance = v.findViewById(R.id.tv_distance)
        titledGroupView = v.findViewById(R.id.titled_group)
        tvDescription = v.findViewById(R.id.tv_description)
        coordsContainer = v.findViewById(R.id.coords_container)
        tvCoords = v.findViewById(R.id.tv_coords)
        tvCoords.setOnClickListener { onCoordsClick(it) }
        tvCoordsPlugin = v.findViewById(R.id.tv_coords_plugin)
        btSave = v.findViewById(R.id.bt_save)
        btSave.setOnClickListener { onSaveClick(it) }
        btGoto = v.findViewById(R.id.bt_goto)
        btShare = v.findViewById(R.id.bt_share)
        // A temporary listener; showFeature replaces it with the share handler.
        btShare.setOnClickListener { onEditClick(it) }
        btWeather = v.findViewById(R.id.bt_weather)
        btRoute = v.findViewById(R.id.bt_route)
        btSearchNearby = v.findViewById(R.id.bt_search_nearby)
        btExtra = v.findViewById(R.id.bt_extra)
        btMore = v.findViewById(R.id.bt_more)
        val context = requireContext()
        btMore.setOnClickListener {
            showMoreMenu(context, it)
        }

        AppContext.from(requireContext()).registerUsage()

        // selectedFeature is assigned even when the "gp" argument is missing, which leaves it
        // null.
        arguments?.let { bundle ->
            val gp = bundle.getParcelable<GeoPoint>("gp")?.also {
                showFeature(context, it)
            }
            selectedFeature = gp
        }

        return v
    }

    /**
     * Item ids map to the `when` branches below. An id without a branch returns false, so the menu
     * treats the click as unhandled.
     */
    private fun showMoreMenu(ctx: Context, anchor: View) {
        val pm = PopupMenu(ctx, btMore)
        val menu = pm.menu

        menu.add(0, 2, 0, getString(R.string.open_geo))
        menu.add(0, 4, 0, getString(R.string.navigate_to))
        menu.add(0, 1, 0, R.string.settings)

        pm.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> startActivity(Intent(activity, V11MapMarkerPreferenceActivity::class.java))
                2 -> {
                    selectedFeature?.also { MapLauncher.openGeo(it, ctx) }
                }
                3 -> {
                    selectedFeature?.also { MapLauncher.openStreetView(it, ctx) }
                }
                4 -> {
                    selectedFeature?.also { MapLauncher.navigateTo(it, ctx) }
                }
                else -> return@setOnMenuItemClickListener false
            }

            return@setOnMenuItemClickListener true
        }

        pm.show()
    }

    /**
     * Gives the dialog a fresh GeoPoint filled by copyFrom under "gpoint", rather than the field
     * itself. Clicks do nothing until a point is shown.
     */
    private fun onCoordsClick(v: View?) {
        selectedFeature?.also {
            val f = CoordsDialogFragment()
            val bundle = Bundle()
            bundle.putParcelable("gpoint", GeoPoint().copyFrom(it))
            f.arguments = bundle
            FragmentLauncher.launch(activity, f)
        }
    }

    /**
     * The listener is removed and the coroutines are cancelled before super.onDestroy, while
     * requireContext still succeeds.
     */
    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .unregisterOnSharedPreferenceChangeListener(this)
        scope.cancel()
        super.onDestroy()
    }

    private fun onSaveClick(v: View) {
        // The sheet is hidden whether or not the add screen opened, for example also when the
        // limit is reached.
        addWaypointFromMap()
        hide()
    }

    private fun onRouteClick(f: GeoPoint, v: View) {
        startRouteTo(f, formatCoords(f))
    }

    private fun onEditClick(v: View) {
        openWaypointEditor()
    }

    private fun onTrackClick(v: View) {
        saveAndTrack()
    }

    private fun onStopClick(v: View) {
        stopTracking()
    }

    private fun onShareClick(v: View) {
        openWaypointEditor()
    }

    /**
     * Passed to ElevationFetcher in loadExtraInfo as its error callback.
     */
    private class HeightCallback : ErrorCallback {
        override fun onError(errorCode: ErrorCallback.ErrorCode, s: String?) {
            // Failures are only logged, so the elevation row stays hidden for this point.
            AppLog.debug(s)
        }
    }

    /**
     * The flag is cleared even when there is no point or no context, so a change is applied at
     * most once, on the next resume.
     */
    override fun onResume() {
        super.onResume()

        if (pendingRefresh) {
            selectedFeature?.also { feature ->
                context?.also { ctx ->
                    showFeature(ctx, feature)
                }
            }
            pendingRefresh = false
        }
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        // Without both values, the changed setting cannot be identified.
        if (sharedPreferences == null || key == null) return

        // Each listed marker key only schedules a redraw for onResume, and keys not listed here
        // are ignored.
        when (key) {
            "mrkr.fetch_height" -> {
                pendingRefresh = true
                return
            }

            "mrkr.fetch_loc" -> {
                pendingRefresh = true
                return
            }

            "mrkr_dist" -> {
                pendingRefresh = true
                return
            }

            "mrkr_bear" -> {
                pendingRefresh = true
                return
            }

            "mrkr_coord_w3w" -> {
                pendingRefresh = true
                return
            }
        }
    }

    /**
     * Does nothing without a tracking binder, which leaves the button as it was. Otherwise it
     * shows stop when the service's target id equals this waypoint's id, with -1 meaning no
     * target. Example: target 42 and waypoint 42 give "stop_goto"; target 42 and an unsaved
     * waypoint give "goto_waypoint".
     */
    override fun setupGotoButton() {
        trackingBinder()?.also { service ->
            val pausedWaypointId = service.targetId
            // With no waypoint the id counts as 0, which matches only a service target of 0.
            val wpId = waypoint?.id ?: 0L
            if (pausedWaypointId != -1L && pausedWaypointId == wpId) {
                this.btGoto.isSelected = true
                this.btGoto.setText(R.string.stop_goto)
                this.btGoto.setOnClickListener {
                    onStopClick(it)
                }
            } else {
                this.btGoto.isSelected = false
                this.btGoto.setText(R.string.goto_waypoint)
                this.btGoto.setOnClickListener {
                    onTrackClick(it)
                }
            }
            this.btGoto.isEnabled = true
        }
    }

    companion object
}
