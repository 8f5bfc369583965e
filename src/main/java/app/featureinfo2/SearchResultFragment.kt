/*
 * Shows one search result as a card with a peek area and lets the user act on it. onCreateView
 * inflates the layout, caches the views and reads the "searchResult" parcelable from the
 * arguments. bindSearchResult then fills in the text fields, the distance and bearing from the
 * last known location, and the coordinates, and starts an optional elevation lookup whose JSON
 * reply is written back by onElevationLoaded. Button clicks go to private helpers that save the
 * result as a stored waypoint, start guidance through the tracking binder, open an item editor or
 * drop the overlay. The goto button depends on the tracking binder, so it is set up again in
 * onServiceReady.
 */
package app.featureinfo2

import app.map.layers.SearchResultsOverlay
import app.map.layers.WaypointOverlay
import app.routedb.PlaceDatabase
import app.routedb.PlaceSearchIndex
import model.Waypoint
import R.AppLog
import R.FragmentLauncher
import R.GeoCalc
import R.LocationUtils
import R.MeasureValue
import R.PermissionUtils
import R.UnitFormatter
import R.setStringOrHide
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatFactory
import res.DimenRes
import com.miberen.mapapp.ElevationFetcher
import com.miberen.mapapp.ErrorCallback
import com.miberen.mapapp.ModeChecker
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.TrackingServiceConnection
import com.miberen.mapapp.view.IdLabelView
import org.json.JSONException
import org.json.JSONObject
import dialogs.DbItemFragment
import dialogs.StringMapDialogFragment as StringMapFragment
import search.ResultsLauncher
import search.SearchResult

/**
 * Fragment bound to a single SearchResult. Every view field is lateinit and set only in
 * onCreateView, so getPeekHeight, setupGotoButton and bindSearchResult must not run before that.
 */
internal class SearchResultFragment : LongIdFragment<SearchResult>(), TrackingServiceConnection.Listener {

    /**
     * One calculator serves both the distance and the bearing between the result and the last
     * known location.
     */
    private val distanceCalculator = GeoCalc()

    private lateinit var containerPeek: View
    private lateinit var idLabelView: IdLabelView
    private lateinit var btMore: ImageButton
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvPhone: TextView
    private lateinit var tvOpeningHours: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvExtra: TextView
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btExtra: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btWeather: Button

    /**
     * Elevation fetch failures are only written to the debug log, so tvElevation keeps whatever
     * text the layout gave it.
     */
    class ErrorLogListener : ErrorCallback {
        override fun onError(errorCode: ErrorCallback.ErrorCode, msg: String?) {
            AppLog.debug(msg)
        }
    }

    /**
     * Assigned from the arguments in onCreateView and stays null if they carry no result. The
     * save, editor and goto helpers then return early and do nothing.
     */
    private var searchResult: SearchResult? = null

    override val backEnabled: Boolean = true

    /**
     * Uses the real measured height once the peek container has been laid out. Before the first
     * layout it falls back to a fixed dimension resource.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height
        } else {
            resources.getDimensionPixelSize(DimenRes.peek_height)
        }
    }

    override fun onResumeRefresh() {
        super.onResumeRefresh()
        refreshMap()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val v = inflater.inflate(R.layout.frag_featureinfo_result, container, false)

        containerPeek = v.findViewById(R.id.container_peek)
        idLabelView = v.findViewById(R.id.id_label)
        btMore = v.findViewById(R.id.bt_more)
        tvName = v.findViewById(R.id.tv_name)
        tvDesc = v.findViewById(R.id.tv_desc)
        tvPhone = v.findViewById(R.id.tv_phone)
        tvOpeningHours = v.findViewById(R.id.tv_opening_hours)
        tvElevation = v.findViewById(R.id.tv_elevation)
        tvBearing = v.findViewById(R.id.tv_bearing)
        tvDistance = v.findViewById(R.id.tv_distance)
        coordsContainer = v.findViewById(R.id.coords_container)
        tvCoords = v.findViewById(R.id.tv_coords)
        tvExtra = v.findViewById(R.id.tv_extra)
        btSave = v.findViewById<Button>(R.id.bt_save).apply {
            setOnClickListener { onSaveClick(it) }
        }
        btGoto = v.findViewById(R.id.bt_goto)
        btShare = v.findViewById<Button>(R.id.bt_share).apply {
            setOnClickListener { onShareClick(it) }
        }
        btWeather = v.findViewById(R.id.bt_weather)

        // The remove button is forced visible whatever the layout's default is.
        v.findViewById<Button>(R.id.bt_remove).apply {
            visibility = View.VISIBLE
            setOnClickListener { onRemoveClick(it) }
        }

        btExtra = v.findViewById(R.id.bt_extra)
        btSearchNearby = v.findViewById(R.id.bt_search_nearby)

        AppContext.from(requireContext()).getRouteDB()

        // Binding happens only when both a context and a parcelable result exist. The field is
        // assigned right after binding, which is still before any click handler can read it.
        arguments?.let { it ->
            val result: SearchResult? = it.getParcelable("searchResult")

            context?.let {
                if (result != null) {
                    bindSearchResult(it, result)
                }
            }
            searchResult = result
        }

        return v
    }

    /** The goto button follows the tracking service once it is there. */
    override fun onServiceReady(trackingService: TrackingService.TrackingBinder) {
        setupGotoButton()
    }

    /**
     * Resets the text and listener on every call. isEnabled reflects whether trackingBinder()
     * returns a binder at that moment, so a later call is needed once the service connects.
     */
    override fun setupGotoButton() {
        val tb = trackingBinder()
        btGoto.setText(R.string.cap_goto)
        btGoto.setOnClickListener { onGotoClick(it) }
        btGoto.isEnabled = tb != null
    }

    /**
     * Fills every view from the given result. updatePeek runs last so that the peek height is
     * measured after all visibility changes.
     */
    override fun bindSearchResult(
        ctx: Context,
        searchResult: SearchResult,
    ) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        idLabelView.setText(searchResult.providerName)

        // The "more" button is shown only when stringMap has entries. The map goes to the dialog
        // as a Serializable under the key "stringMap".
        if (searchResult.stringMap.isNotEmpty()) {
            btMore.visibility = View.VISIBLE
            btMore.setOnClickListener {
                val stringMapFragment = StringMapFragment()
                val args = Bundle()
                args.putSerializable("stringMap", searchResult.stringMap)
                stringMapFragment.arguments = args
                FragmentLauncher.launch(activity, stringMapFragment)
            }
        } else {
            btMore.visibility = View.GONE
        }

        tvName.text = searchResult.label

        tvDesc.setStringOrHide(searchResult.description)
        tvPhone.setStringOrHide(searchResult.phone)
        tvOpeningHours.setStringOrHide(searchResult.openingHours)

        // With no last known location, only the distance is hidden and tvBearing keeps its
        // previous state. The "mrkr_bear" preference defaults to true, so the bearing appears
        // unless the user has turned it off.
        LocationUtils.lastKnownLocation(ctx)?.let { loc ->
            val dist = distanceCalculator.distance(searchResult, loc)
            tvDistance.text = UnitFormatter.formatDistance(dist, null).format(ctx)
            tvDistance.visibility = View.VISIBLE
            if (prefs.getBoolean("mrkr_bear", true)) {
                // The bearing is measured from the user's location to the result. It is widened to
                // Double and narrowed back to Float before formatting.
                val bear = distanceCalculator.bearing(loc, searchResult).toDouble()
                val tvBearingText = "${getString(R.string.fragment_message_card_bearing)}: " +
                    UnitFormatter.formatBearing(bear.toFloat(), null).format(ctx, MeasureValue.DisplayStyle.NORMAL)
                tvBearing.text = tvBearingText
                tvBearing.visibility = View.VISIBLE
            } else tvBearing.visibility = View.GONE
        } ?: run {
            tvDistance.visibility = View.GONE
        }

        // The nearby button is wired and shown only when the place index reports itself available.
        // Otherwise the button keeps the visibility set in the layout.
        val placeIndex = PlaceSearchIndex.getInstance(ctx)
        if (placeIndex.isAvailable(ctx)) {
            btSearchNearby.setOnClickListener {
                val act = activity
                // The results screen is launched only when the host is a BaseMapActivity, and it
                // is centred on the result's point.
                if (act is BaseMapActivity) {
                    ResultsLauncher.launch(act, 2317, LocationUtils.fromGeoPoint(searchResult))
                }
            }
            btSearchNearby.visibility = View.VISIBLE
        }

        // The coordinate format comes from the user's preferences, so the same point can be shown
        // in different notations.
        val coordFormat = CoordFormatFactory.fromPreferences(ctx, prefs)
        val coordString = coordFormat.format(searchResult)
        tvCoords.text = coordString
        coordsContainer.visibility = View.VISIBLE
        setupGotoButton()
        btShare.setOnClickListener {
            onShareClick(it)
        }
        btShare.isEnabled = true

        // The weather button is hidden for every search result.
        btWeather.visibility = View.GONE

        fetchElevation(ctx, searchResult)

        updatePeek()
    }

    /**
     * Returns false only when there is no activity or no result. In restricted mode it returns
     * true without saving anything.
     */
    private fun saveToWaypoints(): Boolean {
        val activity = activity ?: return false
        val result = searchResult ?: return false
        if (!ModeChecker.isRestricted(activity)) {
            // If no waypoint could be created, the overlays are left unchanged and no toast is
            // shown.
            createWaypointFromResult()?.let {
                (activity as? BaseMapActivity)?.apply {
                    val mapMgr = getOverlayManager()
                    if (mapMgr != null) {
                        // The result is removed from the search results overlay before it is added
                        // as a waypoint, so the point is not drawn twice.
                        mapMgr.getSearchResultsOverlay()?.removeResult(
                            result
                        )
                        getWaypointOverlay()?.addWaypoint(
                            it
                        )
                        refreshMap()
                    }
                }
                Toast.makeText(
                    activity, R.string.toast_waypoint_saved, Toast.LENGTH_SHORT
                ).show()
            }

        } else return true
        return true
    }

    /**
     * Converts the result, inserts it with addWaypoint(…, true) and reads it back through the
     * value addWaypoint returns. Callers therefore get the stored record, whose id addToTrack
     * passes on.
     */
    private fun createWaypointFromResult(): Waypoint? {
        val ctx = context ?: return null
        val searchResult = this.searchResult ?: return null
        val placeDB = PlaceDatabase.get(ctx)
        return ModeChecker.toWaypoint(ctx, searchResult)?.let { wpTmp ->
            placeDB.getWaypoint(
                placeDB.addWaypoint(wpTmp, true)
            )
        }
    }

    /**
     * Builds an unsaved waypoint and hands it to the item editor in the "tmpWPs" list, with
     * dbItemType 0. Nothing is written to the database here.
     */
    private fun openWaypointEditor() {
        context?.let { ctx -> searchResult?.let { searchResult ->
            val wp = ModeChecker.toWaypoint(ctx, searchResult)
            val act = activity
            val dbItemCreator = DbItemFragment()
            val args = Bundle()
            args.putInt("dbItemType", 0)
            args.putParcelableArrayList("tmpWPs", arrayListOf(wp))
            dbItemCreator.arguments = args
            FragmentLauncher.launch(act, dbItemCreator)
        } }
    }

    /**
     * Clears only the selection in overlay 28, and only when that overlay is a
     * SearchResultsOverlay. The overlay itself stays on the map.
     */
    override fun clearOverlay() {
        val ctx = activity
        if (ctx is BaseMapActivity) {
            val mapMgr = ctx.getOverlayManager()
            (mapMgr?.getOverlay(28) as? SearchResultsOverlay)?.setSelected(
                null
            )
            ctx.mapView.invalidate()
        }
    }

    /**
     * Unlike clearOverlay, this drops overlay 28 entirely and then redraws the map.
     */
    private fun removeFromMap() {
        (activity as? BaseMapActivity)?.apply {
            val mapMgr = getOverlayManager()
            mapMgr?.removeOverlay(28)
            mapView.invalidate()
        }
    }

    /**
     * The waypoint is stored first so that startGoto receives its database id. If there is no
     * binder, the waypoint is still saved and drawn but no guidance starts.
     */
    private fun addToTrack() {
        val tb = trackingBinder()
        createWaypointFromResult()?.let {
            tb?.startGoto(it.latitude, it.longitude, it.name, it.id)

            (activity as? BaseMapActivity)?.apply {
                val mapMgr = getOverlayManager()
                if (mapMgr != null) {
                    val marker = it
                    getWaypointOverlay()?.addWaypoint(
                        marker
                    )
                }
            }

            refreshMap()
        }
    }

    /**
     * Runs only with internet permission and when "mrkr.fetch_height" is enabled, which defaults
     * to false. The answer arrives later through onElevationLoaded.
     */
    private fun fetchElevation(ctx: Context, searchResult: SearchResult) {
        if (PermissionUtils.hasInternetPermission(ctx)) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            if (prefs.getBoolean("mrkr.fetch_height", false)) {
                ElevationFetcher.fetchElevation(
                    ctx,
                    searchResult,
                    { onElevationLoaded(ctx, it) },
                    ErrorLogListener()
                )
            }
        }
    }

    /**
     * The isAdded check guards the asynchronous reply, because getString fails once the fragment
     * is detached. The reply is expected in the form {"result":[{"height":…}]}. A missing array or
     * an empty array raises JSONException, which is logged, and a missing "height" key leaves the
     * text unchanged.
     */
    private fun onElevationLoaded(ctx: Context, obj: JSONObject) {
        if (isAdded) try {
            val resultArray = obj.getJSONArray("result")
            val resultObj = resultArray.getJSONObject(0)
            if (resultObj != null && resultObj.has("height")) {
                val height = resultObj.getDouble("height")
                tvElevation.text = "${getString(R.string.fragment_msg_card_elevation)}: ${
                    UnitFormatter.formatAltitude(height, null).format(ctx)
                }"
            }
        } catch (e: JSONException) {
            AppLog.logError(e)
        }
    }

    /**
     * The map is refreshed even when saving did nothing, for example when there is no result or
     * the app is in restricted mode.
     */
    private fun onSaveClick(view: View) {
        saveToWaypoints()
        refreshMap()
    }

    private fun onShareClick(view: View) {
        openWaypointEditor()
    }

    /**
     * The overlay is removed first, and the refresh then redraws the map without it.
     */
    private fun onRemoveClick(view: View) {
        removeFromMap()
        refreshMap()
    }

    private fun onGotoClick(view: View) {
        addToTrack()
    }

    companion object
}
