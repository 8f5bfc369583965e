/*
 * Shows a track's name, description, activity, date, distance and duration in a bottom sheet, with
 * a legend line in the track's map colour. onCreate subscribes to track changes and shared
 * preference changes, and onDestroy removes both subscriptions. onCreateView binds the views and
 * starts loadTrackInfo with the "trackId" argument. loadTrackInfo reads the track on the IO
 * dispatcher, fills the views on the main thread and only then stores trackId. The buttons and the
 * popup menu act on that stored id.
 */
package app.featureinfo2

import R.DateUtils
import R.FragmentLauncher
import R.MeasureValue
import R.UnitFormatter
import R.setStringOrHide
import app.routedb.TrackManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import dialogs.DbItemFragment
import dialogs.TrackDialogFragment
import cache.CacheMapType
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import res.DimenRes
import com.miberen.mapapp.LineWidthPrefs
import com.miberen.mapapp.MapOverlayHost
import com.miberen.mapapp.RouteChangeListener
import res.StringRes
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.preference.PreferenceManager

/**
 * Shows basic information about a track.
 */
class TrackInfoFragment : LongIdFragment<Long>(),
    RouteChangeListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate, before onCreateView calls loadTrackInfo, which depends on it for the track
     * lookup.
     */
    private lateinit var trackManager: TrackManager

    private lateinit var dateUtils: DateUtils

    private lateinit var containerPeek: View
    private lateinit var mapLegendView: MapLegendView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvDuration: TextView

    /**
     * -1 means no track is loaded. It is assigned only at the end of a successful load, so a
     * button pressed earlier acts on -1 or on the previously loaded id.
     */
    private var trackId: Long = -1L

    /**
     * One formatter instance is shared by the distance and duration formatting in loadTrackInfo.
     */
    private val unitsFormatter = MeasureValue()

    /**
     * After layout, the peek height is the measured container height plus padding, for example
     * 120px + 16px = 136px. Before layout, it falls back to a fixed dimension.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut)
            containerPeek.height + resources.getDimensionPixelSize(DimenRes.peek_padding)
        else
            resources.getDimensionPixelSize(DimenRes.peek_height)
    }

    /**
     * Update the peek height of the bottom sheet.
     */
    private fun updatePeekHeight() {
        // Does nothing when the fragment is detached or has no sheet behaviour.
        val ctx = context ?: return
        val sheet = bottomSheetBehavior ?: return
        sheet.peekHeight = getPeekHeight(ctx)
    }

    private fun showCacheMenu(ctx: Context, b: Button, v: View) {
        val popupMenu = PopupMenu(ctx, b)
        val menu = popupMenu.menu
        // Item ids 9 and 8 must match the branches in onMenuItemSelected. The button b anchors the
        // popup.
        menu.add(0, 9, 0, StringRes.cache_map)
        menu.add(0, 8, 0, StringRes.track_style)
        popupMenu.setOnMenuItemClickListener(::onMenuItemSelected)
        popupMenu.show()
    }

    /**
     * Returns true for ids 8 and 9, so the popup treats the click as consumed, and false for any
     * other id.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            8 -> {
                val intent = Intent(activity, V11TrackStylePreferenceActivity::class.java)
                intent.putExtra("trackId", trackId)
                startActivity(intent)
                true
            }

            9 -> {
                // The host must be a TileMapActivity for this cast. When caching is not allowed,
                // nothing starts, but the click is still reported as handled.
                val showDialog = (activity as TileMapActivity).canCacheMap()
                if (showDialog) {
                    val b = requireActivity() as TileMapActivity
                    val intent = Intent(b, CacheMapSpecifyZoomActivity::class.java)
                    val mapView = b.getMapView()
                    val tiledMapLayer = mapView.getTiledMapLayer()
                    // Without a tiled base layer, no intent is started.
                    if (tiledMapLayer != null) {
                        intent.putExtra(
                            "cacheMapType",
                            CacheMapType.Track.ordinal
                        )
                        intent.putExtra("trackOrRouteId", trackId)
                        // Passes the layer id and its max zoom as the starting zoom. The
                        // attribution text is added under "baseLayerUUID" only when it is
                        // non-null.
                        intent.putExtra("tcId", tiledMapLayer.id)
                        val attribution = tiledMapLayer.getAttributionText()
                        if (attribution != null) {
                            intent.putExtra("baseLayerUUID", attribution)
                        }
                        intent.putExtra(
                            "zoomStart",
                            tiledMapLayer.maxZoomLevel
                        )
                        intent.putExtra(
                            "baseScale",
                            mapView.getBaseScale()
                        )
                        b.startActivity(intent)
                    }
                }
                true
            }

            else -> false
        }
    }

    private fun openTrackDetails(v: View) {
        // Skips navigation while no track has been loaded.
        if (trackId == -1L) return
        val i = Intent(activity, TrackDetailsFragmentActivity::class.java)
        i.putExtra("trackId", trackId)
        startActivity(i)
    }

    private fun openTrackFragment(v: View) {
        val f = TrackDialogFragment()
        f.arguments = Bundle().apply {
            putLong("track_id", trackId)
        }
        FragmentLauncher.launch(activity, f)
    }

    private fun openDbItemFragment(v: View) {
        val f = DbItemFragment()
        f.arguments = Bundle().apply {
            putInt("dbItemType", 2)
            // Sends the current track as a one-element id array.
            putLongArray("dbItemIDs", longArrayOf(trackId))
        }
        FragmentLauncher.launch(activity, f)
    }


    /**
     * This removes the track only from the map overlay, redraws the map view and hides the sheet.
     */
    private fun deleteTrack(v: View) {
        // Removes the track only from the overlay, then redraws so the change is visible, then
        // hides the sheet. Nothing in this method touches the stored track.
        val activity = activity as TileMapActivity
        val overlay = MapOverlayHost.getOverlayManager(activity)
        val trackOverlay = overlay?.getTrackOverlay()
        trackOverlay?.removeTracks(longArrayOf(trackId))
        activity.getMapView().redraw()
        hide()
    }

    /* Track in DB changed. Update UI (if affected) */
    override fun onItemsChanged(type: RouteChangeListener.ChangeKind, ids: LongArray) {
        val ctx = context ?: return
        // Ignores non-track changes and calls arriving while the fragment is not added.
        if (type != RouteChangeListener.ChangeKind.TRACK || !isAdded) {
            return
        }

        // Reloads only when the changed ids include the displayed track.
        if (ids.contains(trackId)) {
            loadTrackInfo(ctx, trackId)
        }
    }

    override fun onItemsRemoved(type: RouteChangeListener.ChangeKind, ids: LongArray) {
        //NOP
    }

    fun loadTrackInfo(ctx: Context, trackId: Long) {
        // The coroutine returns early if the lookup gives null, or if the fragment lost its host
        // or view while the read ran. This means the lateinit views are only written while a view
        // exists.
        CoroutineScope(Dispatchers.Main).launch {
            val track = withContext(Dispatchers.IO) {
                trackManager.getTrackInfo(trackId)
            } ?: return@launch

            val host = activity as? TileMapActivity ?: return@launch
            if (!isAdded || view == null) return@launch
            val overlayManager = MapOverlayHost.getOverlayManager(host)
            val trackOverlay = overlayManager?.getTrackOverlay()
            if (trackOverlay != null) {
                // The legend colour is taken from the overlay only when an overlay exists;
                // otherwise the previous colour stays.
                mapLegendView.setLineColor(trackOverlay.getTrackColor(trackId))
                mapLegendView.invalidate()
            }

            tvName.text = track.name
            tvDesc.setStringOrHide(track.description)
            tvActivity.setStringOrHide(track.activity)
            tvDate.text = dateUtils.formatDate(track.time)
            tvDistance.text = UnitFormatter.formatDistance(track.length, unitsFormatter).format(ctx)
            // Tracks without a duration hide that row, which changes the container height before
            // the peek is updated.
            if (track.hasDuration()) {
                tvDuration.text = UnitFormatter.formatDuration(track.duration, unitsFormatter).format(ctx)
                tvDuration.visibility = View.VISIBLE
            } else {
                tvDuration.visibility = View.GONE
            }

            // The qualified this writes the field, not the parameter with the same name.
            this@TrackInfoFragment.trackId = trackId
            updatePeek()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        trackManager = TrackManager.get(ctx)
        // Paired with removeChangeListener in onDestroy.
        trackManager.addChangeListener(this)
        dateUtils = DateUtils(ctx)

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Paired with the unregister call in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(AppResourceIds.track_info_fragment, container, false)

        containerPeek = v.findViewById(ViewIds.container_peek)
        // Posting defers the measurement until after layout, so getPeekHeight sees isLaidOut and
        // the real height.
        containerPeek.post { updatePeekHeight() }

        mapLegendView = v.findViewById(ViewIds.map_legend)
        mapLegendView.type = MapLegendView.Type.LINE
        tvName = v.findViewById(ViewIds.tv_name)
        tvDesc = v.findViewById(ViewIds.tv_desc)
        tvActivity = v.findViewById(ViewIds.tv_activity)
        tvDate = v.findViewById(ViewIds.tv_date)
        tvDistance = v.findViewById(ViewIds.tv_distance)
        tvDuration = v.findViewById(ViewIds.tv_duration)

        v.findViewById<Button>(ViewIds.bt_details)
            .setOnClickListener { openTrackDetails(it) }
        v.findViewById<Button>(ViewIds.bt_track_dialog)
            .setOnClickListener { openTrackFragment(it) }
        v.findViewById<Button>(ViewIds.bt_db_item)
            .setOnClickListener { openDbItemFragment(it) }

        v.findViewById<Button>(ViewIds.bt_hide)
            .setOnClickListener { deleteTrack(it) }

        val ctx = requireContext()
        v.findViewById<Button>(ViewIds.bt_more).also {
            // Inside the listener, it is the button used as the popup anchor and v is the clicked
            // view.
            it.setOnClickListener { v -> showCacheMenu(ctx, it, v) }
        }

        // A missing argument becomes -1, which keeps the fragment in the "no track" state.
        loadTrackInfo(requireContext(), arguments?.getLong("trackId", -1L) ?: -1L)

        return v
    }

    override fun onDestroy() {
        // The preference listener is unregistered only if a context is still available.
        trackManager.removeChangeListener(this)
        context?.let { ctx ->
            PreferenceManager.getDefaultSharedPreferences(ctx)
                .unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        // Ignores callbacks that carry no preferences or no key.
        if (sharedPreferences == null || key == null) return
        if (key == "pref_track_style_color") {
            // The current legend colour is the default, so a missing value keeps the colour
            // unchanged.
            mapLegendView.setLineColor(
                sharedPreferences.getInt(
                    key,
                    mapLegendView.getLineColor()
                )
            )
            // postInvalidate schedules the redraw through the view's message queue rather than
            // drawing immediately.
            mapLegendView.postInvalidate()
        } else if (key == "pref_track_style_line_width_int") {
            // The width is computed by LineWidthPrefs from the changed preferences, then redrawn
            // the same way as the colour.
            mapLegendView.setLineWidth(
                LineWidthPrefs.getLineWidth(
                    requireContext(),
                    sharedPreferences
                )
            )
            mapLegendView.postInvalidate()
        }
    }

    companion object
}
