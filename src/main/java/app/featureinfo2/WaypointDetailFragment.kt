/*
 * Shows one waypoint, loaded from PlaceDatabase by the "featureId" argument, in a sheet whose peek
 * height is set on the inherited bottomSheetBehavior. onCreate must run before onCreateView,
 * because showWaypoint and bindWaypoint use the database, icon provider and thumbnail cache it
 * creates. A photo thumbnail can arrive later through onThumbnailReady, and the thumbLoaded flag
 * then decides whether an icon tap opens the photo or the editor. The fragment stays registered as
 * a change listener between onCreateView and onDestroyView, so edits to the shown waypoint rebind
 * it and any waypoint removal hides the sheet. Buttons and the popup menu act on selectedWaypoint
 * and mostly do nothing while it is null.
 */
package app.featureinfo2

import model.Waypoint
import R.ActivityChecks
import R.AppLog
import R.FragmentLauncher
import R.GeoCalc
import R.LocationUtils
import R.MapLauncher
import R.MeasureValue
import R.PermissionUtils
import utils.PhotoOpener
import R.UnitFormatter
import R.setStringOrHide
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import fragments.ActionFragment
import dialogs.DbItemFragment
import app.map.layers.WaypointOverlay
import app.routedb.PlaceDatabase
import app.routing.RouteOverlayFactory
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.RouteSaver
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.WaypointIconProvider
import com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity
import com.miberen.mapapp.ui.ThumbnailCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Fragment to show details for a [Waypoint]
 *
 */
class WaypointDetailFragment : LongIdFragment<Long>(), RouteChangeListener, ThumbnailCache.ThumbnailListener {

    companion object

    private lateinit var ivIcon : ImageView
    private lateinit var tvName : TextView
    private lateinit var tvDesc : TextView
    private lateinit var tvElevation : TextView
    private lateinit var tvBearing : TextView
    private lateinit var tvDistance : TextView
    private lateinit var btGoto : Button
    private lateinit var btShare : Button
    private lateinit var btRoute : Button
    private lateinit var btWeather : Button
    private lateinit var btPinned : Button
    private lateinit var btClose : Button
    private lateinit var btMore : Button
    private lateinit var containerPeek : View

    /**
     * Shared by the distance and bearing lines in showWaypoint.
     */
    private val geoCalc = GeoCalc()

    /**
     * Stays null until showWaypoint finds the id, and returns to null if a later lookup fails;
     * every action guarded by ?.let then does nothing.
     */
    private var selectedWaypoint: Waypoint? = null

    private lateinit var wpMan: PlaceDatabase
    private lateinit var mapIcons: WaypointIconProvider
    private lateinit var waypointThumbProvider: ThumbnailCache
    /**
     * Set true either when bindThumbnail binds a photo at once or when onThumbnailReady delivers
     * one later; false means ivIcon shows the map icon or is hidden.
     */
    private var thumbLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        wpMan = PlaceDatabase.get(ctx)
        mapIcons = WaypointIconProvider(ctx)
        // The cache reports finished thumbnails back to this fragment through onThumbnailReady.
        waypointThumbProvider = ThumbnailCache(ctx, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_featureinfo2_waypoint, container, false)

        containerPeek = view.findViewById(R.id.containerPeek)
        ivIcon = view.findViewById(R.id.ivIcon)
        tvName = view.findViewById(R.id.tvName)
        tvDesc = view.findViewById(R.id.tvDesc)
        tvElevation = view.findViewById(R.id.tvElevation)
        tvBearing = view.findViewById(R.id.tvBearing)
        tvDistance = view.findViewById(R.id.tvDistance)
        // These views are declared further down as lateinit; they must be assigned here before
        // showWaypoint reads them.
        coordsContainer = view.findViewById(R.id.coordsContainer)
        tvCoords = view.findViewById(R.id.tvCoords)
        tvCoordsPlugin = view.findViewById(R.id.tvCoordsPlugin)
        btGoto = view.findViewById(R.id.btGoto)
        btShare = view.findViewById(R.id.btShare)
        btShare.setOnClickListener { onShareClick(it) }
        btRoute = view.findViewById(R.id.btRoute)
        btWeather = view.findViewById(R.id.btWeather)
        btPinned = view.findViewById(R.id.btPinned)
        btPinned.setOnClickListener { onPinnedClick(it) }
        btClose = view.findViewById(R.id.btClose)

        val appContext = AppContext.from(requireContext())
        appContext.prepare()

        val actx = requireContext()
        // A missing bundle and a missing key both give -1, so no lookup is made and
        // selectedWaypoint stays null.
        val wpId = arguments?.getLong("featureId", -1L) ?: -1L
        // A shown photo thumbnail opens the photo; the waypoint's icon opens the editor.
        ivIcon.setOnClickListener { if (thumbLoaded) onThumbClick(wpId, actx, it) else onIconClick(it) }
        if (wpId != -1L) {
            showWaypoint(actx, wpId)
        }

        btMore = view.findViewById(R.id.btMore)
        // The popup captures the id read at view creation; the icon action uses it rather than
        // selectedWaypoint.
        btMore.setOnClickListener { showMoreMenu(actx, wpId, it) }

        // Paired with removal in onDestroyView, so change callbacks that touch views stop once the
        // view is gone.
        wpMan.addChangeListener(this)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        wpMan.removeChangeListener(this)
    }

    private fun onShareClick(it: View) {
        openItemDialog()
    }

    /**
     * The itemIds are the keys onMoreMenuItemClick dispatches on; display order differs from their
     * numeric order, e.g. edit (1) is listed first and manage (2) last.
     */
    private fun showMoreMenu(ctx: Context, id: Long, v: View) {
        val pm = PopupMenu(ctx, btMore)
        val menu = pm.menu

        menu.add(Menu.NONE, 1, Menu.NONE, R.string.btnEdit)
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.details)
        menu.add(Menu.NONE, 6, Menu.NONE, R.string.editIcon)
        menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.gotoMap))
        menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.goto_streetview))
        menu.add(Menu.NONE, 5, Menu.NONE, getString(R.string.navigate_to))
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.manage)

        pm.setOnMenuItemClickListener { item -> onMoreMenuItemClick(ctx, id, item) }

        pm.show()
    }

    /**
     * Each known id 0 to 6 counts as handled and returns true even when selectedWaypoint is null
     * and nothing opens; any other id returns false.
     */
    private fun onMoreMenuItemClick(ctx: Context, id: Long, item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                openEditWaypoint()
                return true
            }
            2 -> {
                val prefsIntent = Intent(activity, V11MapWaypointsPreferenceActivity::class.java)
                startActivity(prefsIntent)
                return true
            }

            3 -> {
                selectedWaypoint?.let { MapLauncher.openGeo(it, ctx) }
                return true
            }

            4 -> {
                selectedWaypoint?.let { MapLauncher.openStreetView(it, ctx) }
                return true
            }

            5 -> {
                selectedWaypoint?.let { MapLauncher.navigateTo(it, ctx) }
                return true
            }

            6 -> {
                val f = ActionFragment()
                val args = Bundle()
                args.putString("title", getString(R.string.editIcon_title, getString(R.string.app_name)))
                args.putInt("action", 34543)
                // The waypoint id travels back through the returnData intent under "wpId",
                // alongside the action code and a title built from the app name.
                args.putParcelable("returnData", Intent().apply {
                    putExtra("wpId", id)
                })
                f.arguments = args
                FragmentLauncher.launch(activity, f)
                return true
            }

            0 -> {
                selectedWaypoint?.let { openWaypointDetails(it) }
                return true
            }

            else -> {
                return false
            }
        }
    }

    /**
     * The flag flips in memory and the button updates at once; the database write runs on the
     * Default dispatcher inside a coroutine launched on IO, in a scope not bound to this fragment,
     * so it continues after the fragment is gone.
     */
    private fun onPinnedClick(it: View) {
        selectedWaypoint?.let { wp ->
            wp.isPinned = !wp.isPinned
            updatePinnedButton(wp)
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.Default) {
                    wpMan.updateWaypoint(wp)
                }
            }
        }
    }

    private fun onThumbClick(id: Long, context: Context, it: View) {
        if (!thumbLoaded) {
            // only a shown photo thumbnail can be opened
            return
        }

        // Only the first photo returned for the waypoint is opened; an empty list does nothing.
        val photos = wpMan.getPhotos(id)
        if (photos.isNotEmpty()) {
            val file = File(photos.first().path)
            PhotoOpener.openFile(context, PhotoOpener.uriFor(context, file))
        }
    }

    private fun onIconClick(it: View) {
        openEditWaypoint()
    }

    /**
     * Hands the selected waypoint to DbItemFragment as item type 0 with a one-element id array,
     * then hides this sheet.
     */
    private fun openItemDialog() {
        selectedWaypoint?.let {
            val activity: FragmentActivity = requireActivity()

            val f = DbItemFragment()
            f.arguments = Bundle().apply {
                putInt("dbItemType", 0)
                putLongArray("dbItemIDs", longArrayOf(it.id))
            }
            FragmentLauncher.launch(activity, f)

            hide()
        }
    }

    private fun openWaypointDetails(wp: Waypoint) {
        activity?.let {
            val i = Intent(context, WaypointDetailsActivity::class.java)
            i.putExtra("wp.id", wp.id)
            it.startActivity(i)
        }
        hide()
    }

    /**
     * Tracking starts only inside a BaseMapActivity with a tracking binder; afterwards
     * setupGotoButton refreshes the button so its label can show the new target.
     */
    private fun followOnTrack() {
        val wp = selectedWaypoint ?: return
        val activity = requireActivity()
        if (activity is BaseMapActivity) {
            activity.trackingBinder()?.let {
                RouteSaver.trackWaypoint(activity, it, wp)
            }
        }
        hide()
        setupGotoButton()
    }

    private fun openEditWaypoint() {
        selectedWaypoint?.let {
            activity?.let {
                val i = Intent(context, EditWaypointActivity::class.java)
                i.putExtra("wpId", selectedWaypoint!!.id)
                it.startActivity(i)
            }
            hide()
        }
    }

    /**
     * With no tracking binder this only hides the sheet.
     */
    private fun stopNavigation() {
        trackingBinder()?.stopGoto()
        hide()
    }

    private fun onRouteClick(wp: Waypoint, view: View) {
        startRouteTo(wp, wp.name)
    }

    /**
     * In a BaseMapActivity, an unpinned waypoint is removed from overlay 2, and that overlay is
     * dropped once its count reaches zero; a pinned one stays on the map. The sheet is hidden only
     * when the host is a BaseMapActivity.
     */
    private fun onCloseClick(activity: FragmentActivity, id: Long, view: View) {
        if (activity is BaseMapActivity) {
            selectedWaypoint?.takeUnless { it.isPinned }?.let {
                val overlayMan = activity.getOverlayManager()
                val wpOverlay : WaypointOverlay? = overlayMan?.getOverlay(2) as WaypointOverlay?

                wpOverlay?.also {
                    it.removeWaypoint(id)

                    if (it.waypointCount == 0 && overlayMan != null) {
                        overlayMan.removeOverlay(2)
                    }
                }

                activity.getMapView().redraw()
            }

            hide()
        }
    }

    /**
     * Selected state and label both follow isPinned, so the label reads "unpin" while pinned.
     */
    private fun updatePinnedButton(wp: Waypoint) {
        btPinned.isSelected = wp.isPinned
        btPinned.setText(if (wp.isPinned) R.string.unpin else R.string.pin)
    }

    private fun onGotoClick(it: View) {
        followOnTrack()
    }

    private fun onStopGotoClick(it: View) {
        stopNavigation()
    }

    private fun bindWaypoint(ctx: Context, wp: Waypoint) {

        // bindThumbnail returning false means no photo was bound now; the icon looked up by iconId
        // is shown, and the view is hidden when either the icon or its drawable is missing.
        if (!waypointThumbProvider.bindThumbnail(wp, ivIcon)) {
            this.thumbLoaded = false
            mapIcons.getIcon(wp.iconId)?.let { mi ->
                ContextCompat.getDrawable(ctx, mi.drawableRes)?.let {
                    ivIcon.setImageDrawable(it)
                    ivIcon.visibility = View.VISIBLE
                } ?: run {
                    ivIcon.visibility = View.GONE
                }
            } ?: run {
                ivIcon.visibility = View.GONE
            }
        } else {
            this.thumbLoaded = true
        }

        tvName.text = wp.name
        // An absent description hides the line instead of leaving it empty.
        tvDesc.setStringOrHide(wp.description)

        // Without altitude the elevation line is hidden rather than showing a placeholder.
        if (wp.hasAltitude()) {
            tvElevation.text = StringBuilder(getString(R.string.elevation_asl)).apply {
                append(": ")
                append(UnitFormatter.formatAltitude(wp.altitude, null).format(ctx))
            }
            tvElevation.visibility = View.VISIBLE
        } else {
            tvElevation.visibility = View.GONE
        }

        // Posted so the peek height is measured after the new text has been laid out.
        tvName.post { applyPeekHeight() }
        updatePinnedButton(wp)
    }

    /**
     * Skips silently when detached or when the base class has no bottom sheet behavior.
     */
    private fun applyPeekHeight() {
        val ctx = context ?: return
        val b = bottomSheetBehavior ?: return
        b.peekHeight = getPeekHeight(ctx)
    }

    /**
     * Hides on removal of any waypoint, not only the one shown, provided the fragment is attached.
     */
    override fun onItemsRemoved(type: RouteChangeListener.ChangeKind, ids: LongArray) {
        if (type == RouteChangeListener.ChangeKind.WAYPOINT && isAdded) {
            hide()
        }
    }

    /**
     * Reloads only when the shown waypoint is among the changed ids; clearing the thumbnail cache
     * lets a changed photo be fetched again, and selectedWaypoint is replaced even when there is
     * no context to rebind with.
     */
    override fun onItemsChanged(type: RouteChangeListener.ChangeKind, ids: LongArray) {
        if (type == RouteChangeListener.ChangeKind.WAYPOINT) {
            selectedWaypoint?.also { curr ->
                if (ids.contains(curr.id)) {
                    wpMan.getWaypoint(curr.id)?.let { wp ->
                        context?.also { ctx ->
                            waypointThumbProvider.clearCache()
                            bindWaypoint(ctx, wp)
                        }
                        selectedWaypoint = wp
                    }
                }
            }
        }
    }

    /**
     * The map focus is cleared before the base class handles hiding.
     */
    override fun onHidden() {
        clearOverlay()
        super.onHidden()
    }

    /**
     * Clears the focused waypoint on overlay 2 when that overlay exists; the map is redrawn
     * whenever an overlay manager is present.
     */
    override fun clearOverlay() {
        activity?.also { act ->
            if (act is BaseMapActivity) {
                val overlayMan = act.getOverlayManager()
                overlayMan?.also { ovMan ->
                    if (ovMan.hasOverlay(2)) {
                        (ovMan.getOverlay(2) as WaypointOverlay).focusedWaypoint = null
                    }
                    act.getMapView().redraw()
                }
            }

        }
    }

    /**
     * Lookup failure skips all binding but still sets selectedWaypoint to null and updates the
     * peek.
     */
    fun showWaypoint(ctx: Context, featureId: Long) {

        val wp = wpMan.getWaypoint(featureId)

        wp?.also { curWp ->

            bindWaypoint(ctx, curWp)

            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            // Without a last known location the distance line is hidden, and the bearing line
            // keeps whatever state it had before.
            LocationUtils.lastKnownLocation(ctx)?.also { loc ->
                tvDistance.text = UnitFormatter.formatDistance(geoCalc.distance(curWp.geoPoint, loc), null).format(ctx)
                tvDistance.visibility = View.VISIBLE

                if (prefs.getBoolean("wp.bear", false)) {
                    // Bearing is measured from the user's location toward the waypoint; it appears
                    // only when "wp.bear" is set, which defaults to off.
                    val bearing = geoCalc.bearing(loc, curWp.geoPoint)
                    tvBearing.text = StringBuilder(getString(R.string.bearing)).apply {
                        append(": ")
                        append(UnitFormatter.formatBearing(bearing.toFloat(), null).format(ctx, MeasureValue.DisplayStyle.NORMAL))
                    }.toString()
                    tvBearing.visibility = View.VISIBLE
                } else {
                    tvBearing.visibility = View.GONE
                }
            } ?: run {
                tvDistance.visibility = View.GONE
            }

            // Coordinates are shown unless "wp.coords" is turned off; it defaults to on.
            if (prefs.getBoolean("wp.coords", true)) {
                val coordFormat = CoordFormatFactory.fromPreferences(ctx, prefs)
                tvCoords.text = coordFormat.format(curWp)

                coordsContainer.visibility = View.VISIBLE
            } else {
                coordsContainer.visibility = View.GONE
            }

            val activity = requireActivity()

            val app = activity.application

            // Routing needs both the feature flag and a map controller that can route; outside a
            // BaseMapActivity the button is hidden.
            if (RouteOverlayFactory.isFeatureEnabled(app) && (activity as? BaseMapActivity)?.mapController?.canRoute() == true) {
                btRoute.setOnClickListener {
                    onRouteClick(curWp, it)
                }
                btRoute.visibility = View.VISIBLE
            } else {
                btRoute.visibility = View.GONE
            }

            btWeather.visibility = View.GONE

            // The close handler captures featureId, which is the id passed here rather than a
            // later selectedWaypoint.
            btClose.setOnClickListener {
                onCloseClick(activity, featureId, it)
            }

            bindCoordsPlugin(ctx, curWp)
        }

        selectedWaypoint = wp
        updatePeek()
    }

    private lateinit var tvCoords : TextView
    private lateinit var tvCoordsPlugin: TextView
    private lateinit var coordsContainer: View

    /**
     * Uses the same "wp.coords" gate as showWaypoint, and tells showCoords whether location
     * permission is granted.
     */
    private fun bindCoordsPlugin(ctx: Context, wp: Waypoint) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        if (prefs.getBoolean("wp.coords", true)) {
            showCoords(ctx, wp.geoPoint, tvCoordsPlugin, PermissionUtils.hasLocationPermission(ctx))
        }
    }

    override fun onThumbnailReady(itemId: Long, bmp: Bitmap) {
        // Callbacks arriving after detach or with an unusable activity are dropped; itemId is not
        // compared with the shown waypoint.
        if (!isAdded || !ActivityChecks.isUsable(activity)) return
        ivIcon.setImageBitmap(bmp)
        thumbLoaded = true
        AppLog.debug("thumbReady")
    }

    /**
     * Once laid out, the peek covers containerPeek plus padding, e.g. a 240 px container with 16
     * px peekPadding gives 256; before layout it falls back to peekMin.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            (containerPeek.height + resources.getDimensionPixelSize(R.dimen.peekPadding))
        } else {
            resources.getDimensionPixelSize(R.dimen.peekMin)
        }
    }

    /**
     * Without a tracking binder the button keeps its current label, listener and enabled state;
     * otherwise it offers stop-track only when the binder's target id equals the selected
     * waypoint's id.
     */
    override fun setupGotoButton() {
        trackingBinder()?.also { binder ->
            val trackedWaypoint = binder.targetId
            btGoto.apply {
                if (selectedWaypoint != null && trackedWaypoint == selectedWaypoint!!.id) {
                    isSelected = true
                    setText(R.string.stopTrack)
                    setOnClickListener { onStopGotoClick(it) }
                } else {
                    isSelected = false
                    setText(R.string.goto_text)
                    setOnClickListener { onGotoClick(it) }
                }
                isEnabled = true
            }
        }
    }

}
