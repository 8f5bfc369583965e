/*
 * Hosts a grid of trip-statistic cells whose contents a TrackInfoPanel controller fills and
 * refreshes. The grid size comes from LayerGroupDialogHelper.gridSpan. On resume the activity
 * binds to TrackingService; once connected it registers routeListener, hands the binder to the
 * controller and posts message 5 to uiHandler. From then on, location callbacks become grid
 * refreshes and progress callbacks become menu, status-bar and controller updates, all run on the
 * main thread. Long-press and double-tap are caught before normal touch dispatch, resolved to a
 * grid cell, and open either a per-cell popup menu or an enlarged PopupWindow. onPause stops the
 * periodic refresh, unbinds and dismisses any popup.
 */
package com.miberen.mapapp

import geo.GeoPoint
import model.TrackingSettings
import util.BitFlags
import util.ExportFragment
import R.FragmentLauncher
import R.AppLog as Logger
import tracking.StatusInfo

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.prefs.V11UnitsAndFormatsPreferenceActivity
import com.miberen.mapapp.ui.AGridLayout
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.views.SourceViewBinder

import java.util.ArrayList

import res.AnimationResources
import res.DimenRes
import res.ResBoolIds
import res.StringRes

import dialogs.GroupPickerDialog
import dialogs.SelectionDialogFragment as SelectionDialog
import dialogs.SelectionResultListener
import dialogs.SelectionDialogFragment as TimedSelectionDialog

import shared.SharedStrings

import widgets.WidgetIds

/**
 * Activity to show a kind of "trip master".
 * It lets you select and combine different kind of views to use them inside
 * one screen at once.
 */
class TripMasterActivity : TrackingServiceClientActivity(),
    GroupPickerDialog.SelectionListener,
    SelectionResultListener,
    View.OnClickListener {

    companion object

    /** The flag (if bound to the TrackingService or not). */
    private var serviceBound: Boolean = false

    /**
     * Runs on the main looper, so all view work triggered by service callbacks happens here.
     * msg.what is read as bits: 1 refreshes once, 2 refreshes and reposts itself every 500 ms, and
     * 4 reads the service state. A combined code such as 5 gets both the 1 and the 4 handling, but
     * not the 2 loop.
     */
    private val uiHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {

            if (msg.what.and(1) == 1) {
                tripMasterController.refreshAll()
            }
            if (msg.what.and(2) == 2) {
                tripMasterController.refreshAll()
                // Reposting the same code keeps the refresh loop going until removeMessages(2) is
                // called, which happens in onPause or when the state becomes 0.
                sendEmptyMessageDelayed(2, 500)
            }
            if (msg.what.and(4) == 4) {
                try {
                    // With no service attached this returns from handleMessage, so the menu,
                    // status view and controller keep their last state.
                    val state = getTrackingService()?.stateValue ?: return

                    invalidateMenuState(state)
                    updateStatusView(state)

                    // When the 7808 mask matches, the loop is restarted: removing pending 2s first
                    // keeps only one 500 ms chain alive, however often message 4 arrives.
                    val trackingIsActive = BitFlags.hasFlags(state, 7808)
                    if (trackingIsActive) {
                        removeMessages(2)
                        sendEmptyMessage(2)
                    } else if (state == 0){
                        removeMessages(2)
                    }

                    tripMasterController.onTrackingChanged(state)

                } catch (e: RemoteException) {
                    Logger.logErrorTagged(e)
                }
            }
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, privateService: IBinder) {
            // The cast assumes the service hands out its local TrackingBinder; any other binder
            // type makes onServiceConnected throw ClassCastException.
            @Suppress("NAME_SHADOWING") val privateService = privateService as TrackingService.TrackingBinder
            setTrackingService(privateService)
            try {
                privateService.registerCallback(routeListener)
                tripMasterController.setService(privateService)
                // 5 is 1 | 4, so the grid is refreshed once and then the menu, status view and
                // refresh loop are brought in line with the current service state.
                uiHandler.sendEmptyMessage(5)
            } catch (e: RemoteException) {
                Logger.logErrorTagged(e)
            }
            // Set even if registering the callback failed, because the binding itself succeeded
            // and must still be released by unbindTrackingService.
            serviceBound = true
        }

        // Called when the service goes away without the activity unbinding, so only the local
        // reference and the flag are cleared here.
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                getTrackingService()?.unregisterCallback(routeListener)
            } catch (e: RemoteException) {
                Logger.logErrorTagged(e)
            }
            setTrackingService(null)
            serviceBound = false
        }
    }

    /**
     * Only onLocationWithInfo and onProgressChanged react; both post to uiHandler so that no view
     * is touched from the calling thread.
     */
    private val routeListener = object : TrackingServiceCallback.Stub() {
        override fun onEventReceived(newRoutePoint: GeoPoint) {}

        override fun onLocationChanged(currentLocation: Location?) {}

        override fun onStatusChanged(navigationUpdateInfo: StatusInfo) {}

        override fun onLocationWithInfo(
            currentLocation: Location?,
            currentTrackingSettings: TrackingSettings?
        ) {
            uiHandler.sendEmptyMessage(1)
        }

        override fun onIdChanged(id: Long) {


        }

        override fun onLocationUpdated(loc: Location, ts: TrackingSettings?, anim: Boolean) {

        }

        override fun onProgressChanged(progress: Int, flags: Int) {
            // Progress is treated as a possible state change and answered with the state-reading
            // message 4; the progress and flags values are not used.
            uiHandler.sendEmptyMessage(4)
        }
    }

    private lateinit var rootView: AGridLayout
    private lateinit var tripMasterController: TrackInfoPanel

    private lateinit var statusViewFlipper: ViewFlipper

    /**
     * Stays null unless the launching intent asked for ads; every use goes through a safe call.
     */
    private var adHelper: ConsentChecker? = null

    /** The number of cols.  */
    private var columns = 0

    /** The number of rows.  */
    private var rows = 0

    private var gestureDetector: GestureDetector? = null

    private var popupWindow: PopupWindow? = null
    private var hitView: View? = null
    /**
     * Scratch arrays reused by the hit test and computeCellBounds. They are rewritten on every
     * call, so a value in them is valid only until the next call.
     */
    private var screenPos = IntArray(2)
    private val cellPos = IntArray(2)

    private val useCompactMenu = true

    override fun onCreate(savedInstanceState: Bundle?) {

        val edgeToEdgeSupported = EdgeToEdgeHelper.isSupported()

        if (edgeToEdgeSupported) {
            enableEdgeToEdge()
        }

        // enableEdgeToEdge is called before super.onCreate, so the window is configured before any
        // content is attached.
        super.onCreate(savedInstanceState)

        setContentView(AppResourceIds.tripMasterActivity)

        if (edgeToEdgeSupported) {
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.installInsetsListener(rootView)
        }

        gestureDetector = GestureDetector(this, TapListener())

        this.rootView = findViewById(ViewIds.tripMasterGrid)

        // spanCount gives the number of columns and spanSize the number of rows of the grid.
        val statusSettings = LayerGroupDialogHelper.gridSpan(this)
        this.columns = statusSettings.spanCount
        this.rows = statusSettings.spanSize

        this.rootView.setCols(columns)
        this.rootView.setRows(rows)


        val views = ArrayList<View>()

        val margin = resources.getDimensionPixelSize(DimenRes.cellMargin)

        for (r in 0 until rows) {
            for (c in 0 until columns) {
                val subView = layoutInflater.inflate(AppResourceIds.tripMasterCell, this.rootView, false)
                // Each cell's id encodes its position as row * 10 + column; for example row 1,
                // column 2 gets id 12.
                subView.id = r * 10 + c

                val lp = AGridLayout.LayoutParams(c, r)
                lp.topMargin = margin
                lp.bottomMargin = 0
                // Every cell gets a top margin, but only columns after the first get a left
                // margin, so the margin appears only between cells and at the top.
                lp.leftMargin = if (c == 0) 0 else margin
                lp.rightMargin = 0
                this.rootView.addView(subView, lp)

                views.add(subView)
            }
        }

        // The flat list of cells, in row-major order, is what the controller works with;
        // findViewAt later checks hits against this set.
        val viewConfigCallbacks = ViewConfig.Callbacks(this, views, TripMasterActivity::class.java.name)
        tripMasterController = TrackInfoPanel(this, layoutInflater, viewConfigCallbacks, this)

        val prefs = defaultPreferences

        // Keeps the display on for as long as the grid is attached, if the user preference is set.
        this.rootView.keepScreenOn = prefs.getBoolean("cb_keep_display_active", false)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)

            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayUseLogoEnabled(false)
            actionBar.setCustomView(AppResourceIds.tripMasterActionBar)

            val abCustomView = actionBar.customView
            // statusViewFlipper is assigned only here, inside the action-bar branch;
            // updateStatusView and the small-screen tweak below rely on it.
            statusViewFlipper = abCustomView.findViewById(ViewIds.statusFlipper)
        }

        if (!resources.getBoolean(ResBoolIds.largeScreen) && ExportFragment.screenWidthDp(this) <= 420f) {
            // Add a little bit of small-screen realestate preservation
            statusViewFlipper.findViewById<TextView>(ViewIds.statusMessage).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }

        if (intent.getBooleanExtra("show_ads", false)) {
            // The checker runs only if AppContext supplies one; otherwise adHelper stays null.
            adHelper = AppContext.from(this).getConsentChecker(this)?.apply {
                this.startChecks(this@TripMasterActivity)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var trackCmdVisible = true

        try {
            val state = getTrackingService()?.stateValue ?: 0

            // useCompactMenu is constant true, so this depends only on the 384 mask. When it
            // matches, the record item 401 is left out and the field-action item is forced into
            // the bar.
            val useSystemOverflowMenu = useCompactMenu && BitFlags.hasFlags(state, 384)

            if (useSystemOverflowMenu) {
                trackCmdVisible = false
            } else {
                // The icon comes from the current state, which is why invalidateMenuState rebuilds
                // the whole menu each time the state changes.
                menu.add(0, 401, 0, ResourceIds.trackRecording)
                    .setIcon(TrackingIcons.getIcon(state))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }

            addTrackingMenuItems(menu, state)

        } catch (e: RemoteException) {
            Logger.logErrorTagged(e)
        }

        menu.add(0, 405, 0, ResourceIds.fieldActions).apply {
            this.setIcon(ResDrawable.icFieldAction).setShowAsAction(if (trackCmdVisible) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        menu.add(0, 404, 0, ResourceIds.resetValues).apply {
            this.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        val subMenu = menu.addSubMenu(ResourceIds.more)
        subMenu.add(0, 7, 0, ResourceIds.settings)
        subMenu.add(0, 8, 0, ResourceIds.unitsAndFormats)
        subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Disables this item only if some earlier menu code added it; otherwise findItem returns
        // null and nothing happens.
        val item = menu.findItem(160914)
        item?.isEnabled = false

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The consent checker is told about the back request before the activity starts
                // its exit transition.
                adHelper?.onBackRequested(this)
                finishAfterTransition()
                return true
            }

            404 -> {
                refreshTripData()
                return true
            }

            401 -> {
                RouteSaver.handleTrackCommand(this, getTrackingService())
                return true
            }

            7 -> {
                startActivity(Intent(this, V11OptionsActivity::class.java))
                return true
            }

            8 -> {
                startActivity(Intent(this, V11UnitsAndFormatsPreferenceActivity::class.java))
                return true
            }

            405 -> {
                showSelectionDialog()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // Flags 0 leave out Context.BIND_AUTO_CREATE, so this binding does not start the service.
        // serviceConnection is only called once the service is running for some other reason. The
        // return value records whether the bind request was accepted.
        if (!serviceBound) {
            serviceBound = bindService(Intent(this@TripMasterActivity, TrackingService::class.java), serviceConnection, 0)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the 500 ms refresh chain so it does not keep running while the activity is in the
        // background.
        uiHandler.removeMessages(2)
        unbindTrackingService()
        dismissPopupIfShowing()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector sees every touch first; a consumed double-tap never reaches the cells. Long
        // presses return false here, so normal dispatch still goes on.
        if ((gestureDetector?.onTouchEvent(ev) == true)) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // dismissPopupIfShowing returns false when it closed a popup; in that case Back is
                // consumed. Otherwise it falls through to the default handling, which finishes the
                // activity.
                if (!dismissPopupIfShowing()) {
                    return true
                }
            }
            KeyEvent.KEYCODE_T -> {
                finishAfterTransition()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the given enter and exit animations replace the default
        // transition for this close.
        overridePendingTransition(AnimationResources.finishEnter, AnimationResources.finishExit)
    }

    override fun onItemsSelected(actionCode: Int, selected: Array<GroupPickerDialog.Item>, returnData: Intent?) {

    }

    override fun onItemSelected(actionCode: Int, selected: GroupPickerDialog.Item, returnData: Intent?) {
        // Action code 2 is the one passed to showGroupPicker from the overflow menu.
        if (actionCode == 2 && returnData != null && returnData.hasExtra("used_field")) {
            val usedField = returnData.getIntExtra("used_field", -1)
            // usedField is the value the picker carries back in its return data. A missing extra
            // was already ruled out above, so the -1 default is not reached here.
            tripMasterController.replaceField(usedField, (selected as GroupPickerDialog.GroupItem).getId())
        }
    }

    override fun onSelectionResult(actionCode: Int, selected: IntArray) {
        // 405 is the action code put into the dialog arguments by showSelectionDialog. Every
        // chosen field runs its action, then a single refresh follows.
        if (actionCode == 405) {
            for (s in selected) {
                tripMasterController.onContextAction(s)
            }
            uiHandler.sendEmptyMessage(1)
        }
    }

    override fun onClick(v: View) {
        // The click target is a child of a cell, so its parent is passed on as the cell view.
        showOverflowMenu(v.parent as View)
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // Controller preferences are written only when the activity is destroyed, not on pause.
        tripMasterController.savePrefs()
    }

    private fun invalidateMenuState(state: Int) {
        // The state is not used; invalidating makes the framework call onCreateOptionsMenu again,
        // which reads the state from the service itself.
        invalidateOptionsMenu()
    }

    private fun updateStatusView(state: Int) {
        val currViewState = statusViewFlipper.displayedChild

        val isFixing = BitFlags.hasFlags(state, TrackingService.STATE_FIXING)
        val isWaiting = BitFlags.hasFlags(state, 256)

        val isPassiveLocationMode = BitFlags.hasFlags(state, 512)
        val isLowPowerMode = BitFlags.hasFlags(state, 1024)

        val isGPSEnabled = BitFlags.hasFlags(state, TrackingService.STATE_GPS)

        val passiveMode = isPassiveLocationMode || isLowPowerMode

        var states = 0
        if (isFixing || isWaiting) states++
        if (isPassiveLocationMode) states++
        if (isLowPowerMode) states++
        if (isGPSEnabled) states++

        if (states == 1) {
            if (isFixing || isWaiting) {
                statusViewFlipper.findViewById<TextView>(ViewIds.statusLine1)
                    .setText(if (isFixing) ResourceIds.statusAcquiringFix else ResourceIds.statusWaitingForLocation)
                statusViewFlipper.findViewById<View>(ViewIds.statusLine2).visibility = View.GONE
                if (currViewState != 2) statusViewFlipper.displayedChild = 2
            } else if (passiveMode) {
                statusViewFlipper.findViewById<TextView>(ViewIds.statusLine1)
                    .setText(if (isPassiveLocationMode) ResourceIds.passiveLocationMode else SharedStrings.lowPowerMode)
                statusViewFlipper.findViewById<View>(ViewIds.statusLine2).visibility = View.GONE
                if (currViewState != 2) statusViewFlipper.displayedChild = 2
            } else if (isGPSEnabled) {
                // Only reached when isGPSEnabled is true, so the second line always shows the
                // label for "gps".
                statusViewFlipper.findViewById<TextView>(ViewIds.statusLine1).setText(StringRes.providerStatus)
                statusViewFlipper.findViewById<TextView>(ViewIds.statusLine2).apply {
                    this.visibility = View.VISIBLE
                    this.text = ProviderNames.label(if(isGPSEnabled) "gps" else "network")
                }
                if (currViewState != 2) statusViewFlipper.displayedChild = 2
            }

        } else if (states > 1) {
            statusViewFlipper.findViewById<TextView>(ViewIds.statusLine1)
                .apply {
                    if (isFixing) {
                        this.setText(ResourceIds.statusAcquiringFix)
                        this.visibility = View.VISIBLE
                    } else {
                        this.visibility = View.GONE
                    }
                }
            statusViewFlipper.findViewById<TextView>(ViewIds.statusLine2)
                .apply {
                    if (isPassiveLocationMode && isLowPowerMode) {
                        this.text = "${getString(ResourceIds.passiveLocationMode)} / ${getString(SharedStrings.lowPowerMode)}"
                        this.visibility = View.VISIBLE
                    } else if (passiveMode) {
                        if (isPassiveLocationMode) this.text = getString(ResourceIds.passiveLocationMode)
                        else if (isLowPowerMode) this.text = getString(SharedStrings.lowPowerMode)
                        this.visibility = View.VISIBLE
                    } else {
                        this.visibility = View.GONE
                    }
                }

            if (currViewState != 2) statusViewFlipper.displayedChild = 2
        } else if (BitFlags.hasFlags(state, 54)) {
            statusViewFlipper.findViewById<TextView>(ViewIds.statusMessage).setText(ResourceIds.locationProvidersDisabled)
            if (currViewState != 1) statusViewFlipper.displayedChild = 1
        } else if (state == 0 && currViewState != 0) {
            statusViewFlipper.displayedChild = 0
        }
    }

    /**
     * Dismiss popup if one exists.
     * @return 'false' if a showing popup was dismissed, 'true' otherwise.
     */
    private fun dismissPopupIfShowing(): Boolean {
        // Callers use the inverted result to decide whether an event was used up by closing the
        // popup.
        val popup = popupWindow
        if (popup != null && popup.isShowing) {
            popupWindow!!.dismiss()
            return false
        }
        return true
    }

    /**
     * Screen rectangle from the top-left corner of one view to the bottom-right corner of another.
     * For example, topLeft at (0,100) and bottomRight at (300,400) sized 150x150 give width 450
     * and height 450.
     */
    private class CellBounds(topLeft: View, bottomRight: View) {
        var gravity: Int = 0
            private set
        var x: Int = 0
            private set
        var y: Int = 0
            private set
        var width: Int = 0
            private set
        var height: Int = 0
            private set

        init {
            val location = IntArray(2)
            topLeft.getLocationOnScreen(location)
            x = location[0]
            y = location[1]

            bottomRight.getLocationOnScreen(location)
            val x2 = location[0] + bottomRight.width
            val y2 = location[1] + bottomRight.height

            this.width = x2 - this.x
            this.height = y2 - this.y
            this.gravity = Gravity.NO_GRAVITY
        }
    }

    private inner class TapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            // Raw coordinates are used because the hit test compares against on-screen locations.
            val view = findViewAt(rootView, e.rawX.toInt(), e.rawY.toInt())
            if (view != null) {
                showOverflowMenu(view)
            }
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // When a popup was open, this double-tap only closes it and does not open a new one.
            if (!dismissPopupIfShowing()) {
                return true
            }

            val view = findViewAt(rootView, e.rawX.toInt(), e.rawY.toInt())
            if (view != null) {
                showPopupFor(view)
            }
            return true
        }
    }

    /**
     * Compute the outer bounds of some cell.
     * @param v One view of the cell.
     * @return The cell's determined bounds.
     */
    private fun computeCellBounds(v: View): CellBounds? {
        // getViewPosition writes the column into cellPos[0] and the row into cellPos[1], and
        // returns false for a view that is not in the grid.
        if (!rootView.getViewPosition(v, cellPos)) {
            return null
        }
        val cellPos0 = cellPos[0]
        val cellPos1 = cellPos[1]
        val isLeftRim = cellPos0 == columns - 1
        // Example with 3 columns and 2 rows: the cell at column 2, row 0 uses views (1,0) and
        // (2,1), so the bounds cover the two-by-two block ending at that cell. The cell (0,0) uses
        // (0,0) and (1,1).
        val isBottomRim = cellPos1 == rows - 1

        // The bounds span this cell and its next neighbour, shifted inwards at the last column or row
        val view1 = rootView.getView(if (isLeftRim) cellPos0 - 1 else cellPos0, if (isBottomRim) cellPos1 - 1 else cellPos1)
        val view2 = rootView.getView(if (isLeftRim) cellPos0 else cellPos0 + 1, if (isBottomRim) cellPos1 else cellPos1 + 1)

        // If getView returns null for either corner, the tapped view itself is used for that
        // corner.
        return CellBounds(view1 ?: v, view2 ?: v)
    }

    private fun findViewAt(layout: AGridLayout, x: Int, y: Int): View? {
        hitView = null
        hitTestRecursive(layout, x, y)
        // If the deepest hit is not itself one of the controller's cells, its parent is returned,
        // which is the cell when the hit landed on a cell's direct child.
        return hitView?.let { if (tripMasterController.config.views().contains(it)) it else it.parent as View }
    }

    /**
     * Depth-first search over the view tree. hitView is overwritten by every view that contains
     * the point, so the deepest match wins, and among overlapping siblings the later child wins.
     */
    private fun hitTestRecursive(vg: View, x: Int, y: Int) {
        vg.getLocationOnScreen(screenPos)
        val hitRect = Rect(screenPos[0], screenPos[1], screenPos[0] + vg.width, screenPos[1] + vg.height)

        if (hitRect.contains(x, y)) {
            hitView = vg

            if (vg is ViewGroup) {
                for (i in 0 until vg.childCount) {
                    hitTestRecursive(vg.getChildAt(i), x, y)
                }
            }
        }
    }

    private val defaultPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    private fun showPopupFor(v: View) {
        // -1 means the view holds no known field, and no popup is shown.
        val type = tripMasterController.indexOfView(v)
        if (type != -1) {
            val popupBounds = computeCellBounds(v)

            // The popup gets a fresh view of the same field type. A SourceViewBinder view is
            // linked to the cell it enlarges.
            val popupView = tripMasterController.viewFactory.createView(applicationContext, type)

            if (popupView is SourceViewBinder) {
                popupView.bindSourceView(v)
            }

            val root = popupView.findViewById<View>(WidgetIds.popupRoot)
            root.setBackgroundResource(ResDrawable.popupBackground)
            root.setOnClickListener { dismissPopupIfShowing() }

            // Sized to the bounds from computeCellBounds and placed at their screen origin.
            // Focusable true lets the popup take key and outside-touch events.
            val popupWindow = PopupWindow(popupView, popupBounds!!.width, popupBounds.height, true)
            popupWindow.setAnimationStyle(MiscResourceIds.popupAnimation)
            val bckCol = ContextCompat.getColor(applicationContext, ColorIds.popupBackground)
            popupWindow.setBackgroundDrawable(ColorDrawable(bckCol))
            popupWindow.showAtLocation(rootView, popupBounds.gravity, popupBounds.x, popupBounds.y)

            // The popup view is tagged with the field type for the controller, and the tag is
            // removed again when the popup is dismissed.
            tripMasterController.setViewTag(popupView, type)

            popupWindow.setOnDismissListener { tripMasterController.removeViewTag(popupView) }

            this.popupWindow = popupWindow
        }
    }

    private fun showOverflowMenu(v: View) {
        val type = tripMasterController.indexOfView(v)

        val pm = PopupMenu(this, v)
        pm.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> {
                    // Action code 2 is the one onItemSelected checks for when the picker returns.
                    LayerGroupDialogHelper.showGroupPicker(this, tripMasterController, type, 2, true)
                    true
                }
                2 -> {
                    performTripAction(type)
                    true
                }
                3 -> {
                    showPopupFor(v)
                    true
                }
                else -> false
            }
        }
        val menu = pm.menu
        menu.add(0, 1, 0, getString(ResourceIds.selectField) + " …")
        menu.add(0, 3, 0, ResourceIds.enlarge)

        // The field-action entry (id 2) is offered only for fields for which isSingleViewType is
        // true. Entries 1 and 3 are always present.
        if (tripMasterController.isSingleViewType(type)) {
            menu.add(0, 2, 0, ResourceIds.fieldAction)
        }

        pm.show()
    }

    private fun performTripAction(type: Int) {
        tripMasterController.onContextAction(type)
        uiHandler.sendEmptyMessage(1)
    }

    private fun refreshTripData() {
        tripMasterController.resetValues()
        uiHandler.sendEmptyMessage(1)
    }

    private fun showSelectionDialog() {
        val all = tripMasterController.getAllFields()
        val tmpIds = ArrayList<Int>().apply {
            for (i in all) {
                val field = i as Int
                // The same single-view test as in the per-cell menu decides which fields appear in
                // the dialog. ids and labels stay parallel by index.
                if (tripMasterController.isSingleViewType(field)) {
                    add(field)
                }
            }
        }

        val tmpLabels = ArrayList<String>().apply {
            for (id in tmpIds) {
                add(TrackInfoPanel.getLabel(this@TripMasterActivity, id))
            }
        }

        val ids = IntArray(tmpIds.size)
        for (i in ids.indices) {
            ids[i] = tmpIds[i]
        }

        val labels = tmpLabels.toTypedArray()

        val state = getTrackingService()?.stateValue ?: 0
        val bD = BitFlags.hasFlags(state, 384)
        // Both aliases name SelectionDialogFragment, so the 384 mask only changes the arguments,
        // adding the timed flag and the auto-close text.
        val fragment: DialogFragment  = if (bD) TimedSelectionDialog() else SelectionDialog()
        val args = Bundle().apply {
            putString("title", getString(ResourceIds.fieldAction))
            putString("bt.pos.txt", getString(ResourceIds.fieldAction))
            putStringArray("slct.arr", labels)
            putIntArray("slct.retvals.arr", ids)
            // The dialog returns this code with its result, which onSelectionResult matches.
            putInt("action", 405)
            if (bD) {
                putBoolean("timed", true)
                putInt("autoCloseResId", ResourceIds.autoClose)
            }
        }
        fragment.arguments = args

        FragmentLauncher.launch(this, fragment)
    }

    private fun unbindTrackingService() {
        Logger.log("${TripMasterActivity::class.java.name}#unbindService()")
        if (serviceBound) {
            try {
                // The callback is unregistered before unbinding so the service stops calling into
                // this activity. serviceBound is cleared only after every step has succeeded.
                getTrackingService()?.unregisterCallback(routeListener)
                unbindService(serviceConnection)
                setTrackingService(null)
                serviceBound = false
            } catch (e: RemoteException) {
                Logger.logErrorTagged(e)
            }
        }
    }
}
