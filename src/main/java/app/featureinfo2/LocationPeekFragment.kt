/*
 * Shows a peek panel for one location and lets the user act on it. onCreateView binds views to the
 * LiveData of the activity-scoped LocationViewModel, seeds it with the fragment's result location
 * and wires the buttons. Later locations come through updateLocation or, while resumed, through
 * the tracking service callback, which is registered in onResume and removed in onPause. The
 * waypoint actions and the panel click all start from viewModel.buildPlace() and do nothing when
 * it returns null. The add action may look up a name off the main thread before opening the
 * add-waypoint screen, and onResume renders a map thumbnail into the icon.
 */
package app.featureinfo2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.AppResourceIds
import res.DimenRes
import com.miberen.mapapp.AppLimits
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingService
import util.ExportFragment
import com.miberen.mapapp.TrackingServiceCallback
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.ui.ImageViewWRecycle
import com.miberen.mapapp.view.InlineLabelAndValueView
import geo.GeoPoint
import tracking.StatusInfo
import model.TrackingSettings
import model.Waypoint
import R.AppLog
import R.FragmentLauncher
import R.PermissionUtils
import res.StringRes
import dialogs.CoordsDialogFragment as FeatureFragment
import dialogs.DbItemFragment
import search.PhotonReverseGeocoder
import search.reverseGeocode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment showing details of a location in a peek panel.
 */
class LocationPeekFragment : LongIdFragment<Location>() {

    /**
     * Scoped to the host activity, so other fragments of that activity that obtain
     * LocationViewModel the same way share this instance and its LiveData.
     */
    private val viewModel: LocationViewModel by activityViewModels()

    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageViewWRecycle

    /**
     * Pixel size read in onCreateView and used as both the width and the height of the thumbnail
     * bitmap in loadMapIcon.
     */
    private var iconSize: Int = 0

    /**
     * Service event listener.
     */
    private val serviceListener = object : TrackingServiceCallback.Stub() {
        override fun onStatusChanged(status: StatusInfo?) {}

        override fun onLocationChanged(location: Location?) {}

        override fun onEventReceived(geoPoint: GeoPoint?) {}

        override fun onLocationWithInfo(loc: Location?, settings: TrackingSettings?) {
            // The update is posted to the main thread's queue through the panel view, so the view
            // model and its observers are updated there rather than on the thread that delivered
            // the callback.
            containerPeek.post {
                viewModel.updateAll(
                    loc,
                    settings,
                    trackingBinder()?.altitudeInfo
                )
            }
        }

        override fun onIdChanged(id: Long) {}

        override fun onLocationUpdated(location: Location, settings: TrackingSettings?, recording: Boolean) {}

        override fun onProgressChanged(oldState: Int, newState: Int) {}
    }

    private fun onServiceAttached(trackingService: TrackingService.TrackingBinder) {
        // Paired with the unregister in onPause: updates flow while the panel is resumed.
        trackingService.registerCallback(serviceListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(AppResourceIds.fragment_location_peek, container, false)

        containerPeek = v.findViewById(ViewIds.container_peek)
        containerPeek.setOnClickListener {
            // A click with no buildable place is ignored; otherwise the place's geo point is
            // passed to the coordinates dialog under the "gpoint" key.
            viewModel.buildPlace()?.let { wp ->
                val feature = FeatureFragment()
                val b = Bundle()
                b.putParcelable("gpoint", wp.geoPoint)
                feature.arguments = b
                FragmentLauncher.launch(activity, feature)
            }
        }

        ivIcon = v.findViewById(ViewIds.iv_icon)
        // Read here, before onResume calls loadMapIcon, so the bitmap is never created with the
        // initial size of 0.
        iconSize = resources.getDimensionPixelSize(DimenRes.tile_icon_size)

        val textACC = v.findViewById<InlineLabelAndValueView>(ViewIds.tv_accuracy)
        viewModel.accuracyText.observe(viewLifecycleOwner) { value -> textACC.setValueText(value) }

        val tvProvider = v.findViewById<InlineLabelAndValueView>(ViewIds.tv_provider)
        viewModel.sourceTitle.observe(viewLifecycleOwner) { value -> tvProvider.setLabelText(value) }
        viewModel.sourceDetail.observe(viewLifecycleOwner) { value -> tvProvider.setValueText(value) }

        // Starts with the "none" text and falls back to it whenever tileSourceText emits null.
        val tvMapName = v.findViewById<InlineLabelAndValueView>(ViewIds.tv_map_name).apply { setValueText(getString(StringRes.map_name_none)) }
        viewModel.tileSourceText.observe(viewLifecycleOwner) { value -> tvMapName.setValueText(value ?: getString(StringRes.map_name_none)) }

        val pendingTile = v.findViewById<TextView>(ViewIds.tv_pending_tile)
        // A null value hides the row with GONE, so it takes no space; any other value sets the
        // text and shows the row.
        viewModel.tileDetailText.observe(viewLifecycleOwner) { value ->
            if (value != null) {
                pendingTile.text = value
                showView(pendingTile)
            } else {
                pendingTile.visibility = View.GONE
            }
        }

        val textTime = v.findViewById<TextView>(ViewIds.tv_time)
        viewModel.timeText.observe(viewLifecycleOwner) { value -> textTime.text = value }

        val textTime2 = v.findViewById<TextView>(ViewIds.tv_time_altitude)
        viewModel.providerText.observe(viewLifecycleOwner) { value ->
            textTime2.text = value
            // The text shown in this row can change its height, so updatePeek from the base class
            // is called after each provider text update.
            updatePeek()
        }

        v.findViewById<TextView>(ViewIds.tv_coordinates).run {
            viewModel.coordinatesText.observe(viewLifecycleOwner) { value -> text = value }
        }

        v.findViewById<Button>(ViewIds.b_add).apply {
            setOnClickListener { tryAddWaypoint() }
        }
        v.findViewById<Button>(ViewIds.b_add_as_wp).apply {
            setOnClickListener { showWaypointDialog() }
        }
        v.findViewById<Button>(ViewIds.b_show_coords).apply {
            setOnClickListener { openActivityByClassName() }
        }
        v.findViewById<Button>(ViewIds.ivClose).apply {
            setOnClickListener { hide() }
        }

        // Seeds the view model with the panel's location so the panel has values before the first
        // service callback.
        getResult()?.let { viewModel.onLocationChanged(it) }
        return v
    }

    private fun showView(view: View) {
        // Visibility is written only when it differs, so repeated updates leave an already visible
        // row untouched.
        if (view.visibility != View.VISIBLE) {
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Starts an activity whose class name is stored as string resource; a missing class is only logged.
     */
    private fun openActivityByClassName() {
        val ctx = requireContext()
        try {
            // The class name comes from a string resource and is resolved at runtime. Only
            // ClassNotFoundException is caught, and any other failure from startActivity is passed
            // to the caller.
            startActivity(Intent(ctx, Class.forName(ctx.getString(ResourceIds.res_id__open_point4))))
        } catch (e: ClassNotFoundException) {
            AppLog.logError(e)
        }
    }

    private fun loadMapIcon() {
        // The cast requires the host to be a TileMapActivity; any other host throws
        // ClassCastException here.
        val activity = this.activity as TileMapActivity
        val omapLayer = activity.getMapView()
        val lifecycleScope = CoroutineScope(Dispatchers.Main)
        lifecycleScope.launch {
            // Rendering runs on the Default dispatcher, and the finished bitmap is set on the main
            // thread once the coroutine resumes.
            val bmp = withContext(Dispatchers.Default) {
                val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                omapLayer.renderToBitmap(bitmap)
                bitmap
            }
            ivIcon.setImageBitmap(bmp)
        }
    }

    /**
     * Adds the current location as waypoint, looking up its name first where possible.
     */
    private fun tryAddWaypoint(): Boolean {
        // The result is false only when no place can be built; every other branch returns true,
        // including a reached limit, where nothing is added.
        val wp = viewModel.buildPlace() ?: return false
        val activity = requireActivity()

        return if (AppLimits.isLimitReached(activity)) {
            true
        } else if (PermissionUtils.hasInternetPermission(activity.applicationContext)) {
            val lifecycleScope = CoroutineScope(Dispatchers.Main)
            lifecycleScope.launch {
                // The busy indicator is shown only for the geocoding call and is cleared before
                // the add-waypoint screen opens.
                ExportFragment.setBusy(activity, true)

                val strName = withContext(Dispatchers.IO) {
                    PhotonReverseGeocoder().reverseGeocode(wp)
                }

                ExportFragment.setBusy(activity, false)

                // A null lookup result keeps the name that buildPlace gave the waypoint.
                strName?.let { wp.name = it }

                startAddWaypointActivity(activity, wp)
            }
            true
        } else {
            // Without internet permission, the lookup is skipped and the screen opens at once with
            // the unchanged waypoint.
            startAddWaypointActivity(activity, wp)
            true
        }
    }

    /**
     * Opens the waypoint editor for the current location.
     */
    private fun showWaypointDialog() {
        viewModel.buildPlace()?.let { wp ->
            val wpEditFrag = DbItemFragment()
            val b = Bundle()
            b.putInt("dbItemType", 0)
            // The editor receives a one-element list containing only the current place.
            b.putParcelableArrayList("tmpWPs", arrayListOf(wp))
            wpEditFrag.arguments = b
            FragmentLauncher.launch(requireActivity(), wpEditFrag)
        }
    }

    private fun startAddWaypointActivity(act: Activity, wp: Waypoint) {
        val i = Intent(act, AddWaypointFromMapActivity::class.java)
        i.putExtra("wp", wp)
        act.startActivity(i)
        // The panel is hidden right after the add-waypoint activity is started, in both the
        // geocoded and the direct paths.
        hide()
    }

    private val peekEnabled = true

    /**
     * peekEnabled is a constant true, so this fragment always reports peeking as enabled.
     */
    override val isPeekEnabled: Boolean
        get() = peekEnabled

    override fun getPeekHeight(ctx: Context): Int {
        // After layout, the measured panel height is used. Before the first layout pass the height
        // is still 0, so the fixed initial_peek_height dimension is returned instead.
        return if (containerPeek.isLaidOut) {
            containerPeek.height
        } else {
            resources.getDimensionPixelSize(DimenRes.initial_peek_height)
        }
    }

    fun updateLocation(ctx: Context, featureInfo: Location) {
        // Pushes the new location into the shared view model; the observers set up in onCreateView
        // refresh the views.
        viewModel.onLocationChanged(featureInfo)
    }

    override fun onPause() {
        // Unregistering before super.onPause stops service callbacks from posting view-model
        // updates after the fragment has paused.
        trackingBinder()?.unregisterCallback(serviceListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreateView, so iconSize is already set; the icon is redrawn on every resume
        // to follow the current map.
        loadMapIcon()
        // If no tracking binder is available yet, no callback is registered, and live updates wait
        // until a later resume finds one.
        trackingBinder()?.let { onServiceAttached(it) }
    }
}
