package app.map.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.LabelPainter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import com.miberen.mapapp.WaypointIconProvider
import com.miberen.mapapp.ui.HorizontalAlignment
import com.miberen.mapapp.ui.MapBubble
import com.miberen.mapapp.ui.TextBubble
import com.miberen.mapapp.ui.VerticalAlignment
import app.routedb.PlaceDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geo.BoundingBox
import model.ListItem
import geo.ScreenPoint
import model.Waypoint
import app.listeners.MapOverlay
import R.GeoCalc
import R.LocationUtils
import R.MeasureValue
import utils.StringUtils
import R.UnitFormatter
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * Displays a list of waypoints on the map.
 */
class WaypointOverlay(ctx: Context, mapScale: Float) : MapOverlay() {

    /**
     * Keeps the info about the label
     */
    private class WaypointEntry(wp: Waypoint, mapIcon: WaypointIconProvider.MapIcon) {
        var isActive = false

        var icon: WaypointIconProvider.MapIcon = mapIcon
            private set

        val labelBounds: Rect by lazy { Rect() }
        var label: String? = null
            private set

        var labelOffset: Float = 0f
            private set

        val anchorPoint: ScreenPoint by lazy { ScreenPoint(0f, 0f) }
        var waypoint: Waypoint = wp
            private set

        init {
            updateLabel()
        }

        fun update(wp: Waypoint, mapIcon: WaypointIconProvider.MapIcon) {
            waypoint = wp
            icon = mapIcon
            updateLabel()
        }

        private fun updateLabel() {
            val name = waypoint.name
            // Names longer than 16 characters are shortened. A blank name gives no label, so
            // drawLabel draws nothing.
            label = if (!name.isBlank()) StringUtils.abbreviate(name, 16) else null
            // Distance from the anchor to the icon's bottom edge plus its bottom padding. With
            // height 48 and padding 4, anchorY 1.0 gives 4 and anchorY 0.5 gives 28.
            labelOffset = (1f - icon.getAnchorY()) * icon.getHeight() + icon.getPaddingBottom()
        }

        var isDrawn: Boolean = false
    }

    class LabelConfig {
        /**
         * By default only the altitude is added to the bubble text.
         */
        var isAlt = true
        var isDistance = false
        var isBearing = false
        var isCoords = false

        override fun equals(other: Any?): Boolean {
            if (other !is LabelConfig) return false

            return isAlt == other.isAlt && isCoords == other.isCoords && isBearing == other.isBearing && isDistance == other.isDistance
        }

        override fun hashCode(): Int {
            var result = isCoords.hashCode()
            result = 31 * result + isAlt.hashCode()
            result = 31 * result + isBearing.hashCode()
            result = 31 * result + isDistance.hashCode()
            return result
        }

        override fun toString(): String {
            return "alt: $isAlt, coords: $isCoords, bearing: $isBearing, distance: $isDistance"
        }
    }

    enum class LabelMode {
        Bubble, Focused
    }

    private class BubbleLayout {
        var alignment: VerticalAlignment =
            VerticalAlignment.BOTTOM
        var x: Float = 0f
        var y: Float = 0f
    }

    private val mapIcons = WaypointIconProvider(ctx)
    private val mapIconScale = ctx.resources.getDimension(R.dimen.bubble_padding)

    private val distFormatter = MeasureValue()
    private val waypoints = ArrayList<Waypoint>()
    private val wpEntries = ArrayList<WaypointEntry>()

    // labels overlapping an already drawn label are skipped
    private val checkLabelOverlaps = true

    /**
     * Set to true if the labels should be drawn; false otherwise.
     */
    var isLabelsEnabled: Boolean = true

    private val viewport = BoundingBox()
    private var mapView: MapView? = null
    private val drawnEntries = HashSet<WaypointEntry>()

    private val appContext = ctx.applicationContext
    var isDisabled = false

    private var touchHandled = false

    private var hiddenIds: MutableList<Long> = ArrayList()

    var labelMode: LabelMode =
        LabelMode.Bubble

    private val circlePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(ctx, R.color.bubble_stroke)
        strokeWidth = ctx.resources.getDimension(R.dimen.bubble_stroke_width)
    }

    private val bubbleView: TextBubble by lazy {
        TextBubble(
            appContext,
            null,
            mapScale,
            ContextCompat.getColor(ctx, R.color.bubble_text),
            ContextCompat.getColor(ctx, R.color.bubble_background),
            Layout.Alignment.ALIGN_CENTER,
            HorizontalAlignment.CENTER,
            VerticalAlignment.BOTTOM
        ).apply {
            setShape(MapBubble.Shape.RectWithArrow)
            setStrokePaint(circlePaint)
            setPaddingHorizontal(mapIconScale)
            setPaddingVertical(mapIconScale)
            setCornerRadius(mapIconScale / 2f)
            setDrawShadow(true)
        }
    }
    private val bubbleLayout = BubbleLayout()
    private val labelOffset = ctx.resources.getDimension(R.dimen.label_text_size_offset)
    private val labelView = LabelPainter(ctx).apply {
        setTextColor(Color.parseColor("#ff333333"))
        setBackgroundColor(Color.parseColor("#cceeeeee"))
        // Label text is kept smaller than the bubble text by labelOffset.
        setTextSize(mapScale - labelOffset)
        setMaxLength(42)
    }

    private val tmpRect = RectF()

    /**
     * The labels of the waypoints might contain various info.
     *
     * Use this to tune the content of the label, depending on the use case.
     */
    var labelConfig = LabelConfig()
        set(value) {
            // Uses value equality over all four flags, so assigning an equal config does not
            // rebuild the bubble text.
            if (field != value) {
                field = value

                // Rebuilds the bubble text at once, because its content depends on the flags.
                focusedWaypoint?.let { waypoint ->
                    bubbleView.setText(createLabelText(waypoint))
                    focusedEntry = getEntryForWaypoint(waypoint)
                }
            }
        }

    /**
     * Scale factor of the waypoint icons.
     */
    var scale = 1f

    private val labelPadding = ctx.resources.getDimension(R.dimen.min_touch_width)

    private val labelMaxWidth: Int = ctx.resources.getDimensionPixelSize(
        R.dimen.label_max_width
    )

    var focusedWaypoint: Waypoint? = null
        set(wp) {
            // In Focused mode no bubble text is built. The entry is looked up by id, so a waypoint
            // not in this overlay yields no entry, and nothing extra is drawn for it.
            if (null != wp) {
                if (labelMode == LabelMode.Bubble) bubbleView.setText(createLabelText(wp))
                focusedEntry = getEntryForWaypoint(wp)
            } else
                focusedEntry = null

            field = wp
        }

    private var focusedEntry: WaypointEntry? = null

    /**
     * Returns the number of currently active waypoints.
     *
     * @return The number of active waypoints.
     */
    val waypointCount: Int
        get() = waypoints.size

    /**
     * Returns a read-only view of the waypoints of this overlay.
     */
    fun getWaypointList(): List<Waypoint> {
        return Collections.unmodifiableList(waypoints)
    }

    /**
     * Check if this overlay has active (= not checked "hidden") waypoints.
     *
     * @return `true` if yes; `false` otherwise.
     */
    fun hasActiveWaypoint(): Boolean {
        for (waypoint in waypoints) {
            if (waypoint.isVisible) return true
        }
        return false
    }

    /**
     * Checks if this overlay has inactive (= checked "hidden") waypoints.
     *
     * @return `true` if yes; `false` otherwise.
     */
    fun hasInactiveWaypoint(): Boolean {
        for (waypoint in waypoints) {
            if (!waypoint.isVisible) return true
        }
        return false
    }

    /**
     * Checks if the given waypoint is active (= NOT checked "hidden") or not.
     *
     * @param waypoint The waypoint to check
     *
     * @return `true` if yes; `false` otherwise.
     */
    fun isVisibleWaypoint(waypoint: Waypoint?): Boolean {
        if (null == waypoint) return false
        // Hiding here means being listed in hiddenIds, which is separate from Waypoint.isVisible()
        // used by hasActiveWaypoint and hasInactiveWaypoint.
        return waypoints.contains(waypoint) && !hiddenIds.contains(waypoint.id)
    }

    /**
     * Displays a list of waypoints.
     *
     * @param waypoints A list of waypoints to display.
     */
    fun setWaypoints(waypoints: List<Waypoint>) {
        synchronized(this) {
            this.waypoints.clear()
            this.waypoints.addAll(waypoints)
            wpEntries.clear()
            for (wp in waypoints) {
                // Throws if no icon exists for the icon id. Entries are rebuilt in the same order
                // as the waypoints, and hiddenIds is left unchanged.
                val ic = mapIcons.getIcon(wp.iconId)!!
                wpEntries.add(WaypointEntry(wp, ic))
            }
        }
    }

    /**
     * Update a specific waypoint of this overlay.
     *
     * @param waypoint The updated waypoint instance.
     */
    fun updateWaypoint(waypoint: Waypoint) {
        if (waypoints.isEmpty()) return

        synchronized(this) {
            // Matches by id rather than instance equality, so an edited copy replaces the stored
            // one at the same position.
            val match = waypoints.firstOrNull { it.id == waypoint.id }
            val idx = if (match != null) waypoints.indexOf(match) else -1
            if (idx != -1) {
                waypoints[idx] = waypoint

                // The entry keeps its old waypoint and icon when no icon exists for the new icon
                // id.
                getEntryForWaypoint(waypoint)?.let { entry ->
                    mapIcons.getIcon(waypoint.iconId)?.let {
                        entry.update(waypoint, it)
                    }
                }
            }
        }

        // The bubble text was built from the replaced instance, so focus on that id is dropped.
        focusedWaypoint?.let {
            if (it.id == waypoint.id) clearFocus()
        }
    }

    /**
     * If something was focused: clear it ASAP!
     */
    fun clearFocus() {
        focusedWaypoint?.let {
            focusedWaypoint = null
        }
    }

    /**
     * Removes all waypoints.
     */
    fun clearWaypoints() {
        synchronized(this) {
            this.waypoints.clear()
            this.wpEntries.clear()
        }
    }

    /**
     * Add a single waypoint to this overlay.
     *
     * @param wp The waypoint to add.
     */
    @Synchronized
    fun addWaypoint(wp: Waypoint) {
        addWaypoints(listOf(wp))
    }

    /**
     * Add several waypoints to this overlay.
     *
     * @param wps The waypoints to add. Waypoints already contained are skipped.
     */
    fun addWaypoints(wps: List<Waypoint>) {
        synchronized(this) {
            // Each new waypoint is compared against the growing list, so duplicates inside wps are
            // also skipped after the first.
            for (waypoint in wps) {
                var exists = false
                for (wp in waypoints) {
                    if (wp.isSameAs(waypoint)) {
                        exists = true
                        break
                    }
                }

                if (!exists) {
                    waypoints.add(waypoint)
                    val ic = mapIcons.getIcon(waypoint.iconId)!!
                    wpEntries.add(WaypointEntry(waypoint, ic))
                }
            }
        }
    }

    /**
     * Remove all the waypoints that are set to be inactive.
     */
    fun removeInactive() {
        val toRemove = HashSet<Waypoint>()
        for (waypoint in waypoints) {
            // Uses the waypoint's own visibility flag, not hiddenIds. setVisible does not affect
            // which waypoints are removed here.
            if (!waypoint.isVisible) toRemove.add(waypoint)
        }

        if (toRemove.isNotEmpty()) {
            // Convert to long_ids and delegate
            val ids = ArrayList<Long>()
            for (wp in toRemove) {
                ids.add(wp.id)
            }
            removeWaypointIds(ids)
        }
    }

    /**
     * Remove a waypoint with the given id.
     */
    fun removeWaypoint(id: Long) {
        removeWaypointIds(listOf(id))
    }

    /**
     * Remove a list of waypoints with the given list of ids.
     */
    fun removeWaypointIds(ids: List<Long>) {
        if (waypoints.isEmpty()) return
        if (ids.isEmpty()) return

        synchronized(this) {
            val l1 = ArrayList<Waypoint>()
            for (wp in waypoints) {
                // Waypoints with id -1 are never removed by id, even when -1 is in ids.
                if (wp.id != -1L && ids.contains(wp.id)) {
                    l1.add(wp)
                }
            }

            if (l1.isNotEmpty()) {
                waypoints.removeAll(l1)
            }

            val l2 = ArrayList<WaypointEntry>()
            for (entry in wpEntries) {
                if (entry.waypoint.id != -1L && ids.contains(entry.waypoint.id)) {
                    l2.add(entry)
                }
            }

            if (l2.isNotEmpty()) {
                wpEntries.removeAll(l2.toSet())
            }
        }

        focusedWaypoint?.let {
            if (it.id != -1L && ids.contains(it.id)) clearFocus()
        }
    }

    private val geocoder by lazy {
        CoordFormatFactory.fromDefaultPreferences(appContext)
    }

    private val routeCalculator by lazy {
        createRouteInfoCalculator()
    }

    private fun createRouteInfoCalculator(): GeoCalc {
        return GeoCalc()
    }

    /**
     * Sets the text size of the labels and the bubble.
     */
    fun setTextSize(size: Float) {
        // Labels are kept smaller than the bubble text by labelOffset, as in the constructor.
        labelView.setTextSize(size - labelOffset)
        bubbleView.setTextSize(size)
    }

    override fun onDetach() {
        restoreStateJob?.let {
            it.cancel()
            isRestoring = true
        }
        restoreStateJob = null
    }

    /**
     * Draws every visible, non-hidden entry first and the focused one last, so the focused marker
     * and its bubble end up on top. The mapView reference kept here is the one the async restore
     * later redraws; before the first draw it is null and no redraw happens.
     */
    override fun drawContent(canvas: Canvas, mapView: MapView, dt: MapOverlay.DrawTarget, pjMatrix: Matrix?) {
        this.mapView = mapView
        if (waypoints.isEmpty()) return

        mapView.getVisibleBoundingBox(viewport)
        viewport.normalize()
        drawnEntries.clear()

        val fwp = focusedWaypoint

        synchronized(this) {
            for (entry in wpEntries) {
                entry.isDrawn = false

                val id = entry.waypoint.id
                if (!hiddenIds.contains(id)) {
                    if (fwp == null || id != fwp.id) {
                        drawEntry(canvas, mapView, entry, viewport, isLabelsEnabled, true, false)
                    }
                }
            }
        }

        fwp?.let {
            if (hiddenIds.contains(it.id)) return@let

            focusedEntry?.let { fEntry ->
                when (labelMode) {
                    LabelMode.Bubble -> {
                        drawEntry(canvas, mapView, fEntry, viewport, false, false, false)

                        val l = layoutBubble(mapView, it, fEntry.anchorPoint, bubbleLayout)
                        bubbleView.setVerticalAlignment(l.alignment)

                        bubbleView.draw(canvas, l.x, l.y)
                    }
                    LabelMode.Focused -> {
                        // Drawn after the others so it ends up on top of them
                        drawEntry(canvas, mapView, fEntry, viewport, false, false, true)
                    }
                }
            }
        }
    }

    /**
     * Calculates the layout of the bubble at the anchor point. The bubble is placed above the
     * waypoint marker, or below it when the marker is in the lower quarter of the view.
     *
     * @param c The [MapView] that is rendered to.
     * @param waypoint The focused waypoint.
     * @param anchor The anchor screen point to center the waypoint marker.
     * @param bubble The instance to store the layout info.
     */
    private fun layoutBubble(
        c: MapView,
        waypoint: Waypoint,
        anchor: ScreenPoint,
        bubble: BubbleLayout
    ): BubbleLayout {
        val icon = mapIcons.getIcon(waypoint.iconId)!!

        // Bubbles for markers in the lower quarter flip below the marker. In an 800 px tall view
        // the cut-off is 600.
        val cutOff = (c as View).height * 0.75
        bubble.alignment = if (anchor.y > cutOff) VerticalAlignment.TOP else VerticalAlignment.BOTTOM

        val offsetY = when (bubble.alignment) {
            // Same offset as WaypointEntry.labelOffset, so the bubble starts just below the icon.
            VerticalAlignment.BOTTOM -> icon.getPaddingBottom() + (1f - icon.getAnchorY()) * icon.getHeight()
            // Starts the bubble at the icon's top edge. With anchorY 1.0 and height 48, that is 48
            // px above the anchor.
            VerticalAlignment.TOP -> -icon.getAnchorY() * icon.getHeight()
            else -> 0f
        }

        bubble.x = anchor.x
        bubble.y = anchor.y + offsetY

        return bubble
    }

    /**
     * Draw the waypoint with its text label.
     *
     * @param canvas The drawing canvas.
     * @param mapView The map view.
     * @param entry The waypoint entry.
     * @param vp The current viewport.
     * @param showLabels Set to `true` if labels are enabled.
     * @param visibleOnly Set to `true` if only on-screen waypoints are to be drawn.
     * @param focused Set to `true` to paint this one being focused by the user. Otherwise `false`
     */
    private fun drawEntry(
        canvas: Canvas,
        mapView: MapView,
        entry: WaypointEntry,
        vp: BoundingBox,
        showLabels: Boolean,
        visibleOnly: Boolean,
        focused: Boolean
    ) {
        val waypoint = entry.waypoint
        val wpPos = waypoint.geoPoint

        // The focused entry is drawn with visibleOnly false, so it is projected even when off
        // screen. Entries outside the viewport become inactive and are ignored by hit tests until
        // they are drawn again.
        if (visibleOnly) {
            if (!vp.contains(wpPos)) {
                entry.isActive = false
                return
            }
        }

        mapView.projectPoint(wpPos.latitude, wpPos.longitude, screenPoint, true)

        // Touch hit tests use this stored position, so they match the most recently drawn frame.
        entry.anchorPoint.set(screenPoint)

        drawIcon(canvas, entry.waypoint, screenPoint, focused)
        if (showLabels) drawLabel(canvas, entry, screenPoint, focused)

        drawnEntries.add(entry)

        entry.isActive = true
    }

    private val screenPoint = ScreenPoint(0f, 0f)

    /**
     * Draw the icon of a waypoint.
     *
     * @param canvas The drawing canvas.
     * @param wp The waypoint.
     * @param pt The screen position of the waypoint.
     * @param focused Set to `true` if this should be drawn "focused" (e.g. shadow). Otherwise `false`.
     */
    private fun drawIcon(canvas: Canvas, wp: Waypoint, pt: ScreenPoint, focused: Boolean) {
        mapIcons.drawIcon(canvas, wp.iconId, pt.x, pt.y, scale, focused)
    }

    /**
     * Draw the text label of the given [WaypointEntry] instance to given [Canvas].
     *
     * @param canvas The [Canvas] to render to.
     * @param entry The instance to be drawn.
     * @param screenPoint The screen point to anchor the label at.
     * @param focused Set to `true` if this one is the focused one, otherwise `false`.
     */
    private fun drawLabel(
        canvas: Canvas,
        entry: WaypointEntry,
        screenPoint: ScreenPoint,
        focused: Boolean
    ) {
        val text = entry.label
        if (text == null) return

        val x = screenPoint.x
        // Places the text baseline below the icon's bottom edge plus 10% of a text height. With
        // labelOffset 28 and text height 20, a marker at y 200 gets its baseline at 250.
        val y = screenPoint.y + entry.labelOffset + labelView.getTextHeight() * 1.1f

        var fits = true
        if (checkLabelOverlaps) {
            labelView.getTextBounds(text, entry.labelBounds)
            val rect = entry.labelBounds
            rect.offsetTo(x.toInt(), y.toInt())
            // Centers the bounds horizontally on x with the bottom edge at y. For example, a 60x14
            // text at (100, 200) gives left 70, top 186, right 130, bottom 200.
            rect.offset(-rect.width() / 2, -rect.height())
            fits = !overlapsDrawn(entry)
        }

        if (fits) {
            canvas.save()
            canvas.translate(x, y)
            labelView.drawText(canvas, text, 0f, 0f)
            canvas.restore()
            entry.isDrawn = true
        }
    }

    /**
     * Only labels actually painted count (isDrawn). drawnEntries also holds entries drawn without
     * a label, or whose label was skipped. The first label painted wins, so list order decides
     * which labels survive in crowded areas.
     */
    private fun overlapsDrawn(entry: WaypointEntry): Boolean {
        if (drawnEntries.isEmpty()) return false
        for (other in drawnEntries) {
            if (!other.isDrawn) continue
            val lb = entry.labelBounds
            if (other.labelBounds.intersects(lb.left, lb.top, lb.right, lb.bottom)) return true
        }
        return false
    }

    /**
     * Handles touches on the waypoint markers. A touched marker becomes the focused waypoint.
     *
     * @return `true` if the event was consumed; `false` otherwise.
     */
    fun onTouchEvent(e: MotionEvent): Boolean {
        if (isDisabled) return false

        when (e.action) {
            // The first active entry in list order whose icon contains the touch wins. Once a
            // marker is hit, the MOVE and UP events of that gesture are consumed too.
            MotionEvent.ACTION_DOWN -> {
                if (waypoints.isEmpty()) return false
                touchHandled = false
                synchronized(wpEntries) {
                    for (entry in wpEntries) {
                        if (entry.isActive && hitTest(entry.icon, entry.anchorPoint, e.x, e.y)) {
                            touchHandled = true
                            focusedWaypoint = entry.waypoint
                            return true
                        }
                    }
                }
                return false
            }
            MotionEvent.ACTION_UP -> {
                if (touchHandled) {
                    touchHandled = false
                    return true
                }
                return false
            }
            MotionEvent.ACTION_MOVE -> return touchHandled
        }
        return false
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        isRestoring = true

        restoreStateAsync(appContext, savedInstanceState, key, this)
    }

    private var isRestoring = false

    /**
     * Ids are read and waypoints loaded on the IO dispatcher, then applied on the main dispatcher.
     * The overlay is reached through a weak reference, so the running job does not keep it alive.
     * Results are dropped when isRestoring was set, which onDetach does when it cancels a pending
     * job.
     */
    private fun restoreStateAsync(context: Context, bundle: Bundle, key: String, ref: WaypointOverlay) {
        isRestoring = false

        restoreStateJob = CoroutineScope(Dispatchers.Main).launch {
            val waypointManager = PlaceDatabase.get(context)
            val weakReference = WeakReference(ref)

            val waypoints = withContext(Dispatchers.IO) {
                val result = ArrayList<Waypoint>()

                val ids = bundle.getLongArray(key)
                if (ids != null && ids.isNotEmpty()) {
                    val l = waypointManager.getWaypoints(ids)

                    if (!l.isNullOrEmpty()) {
                        val obj = weakReference.get()
                        if (obj != null && !isRestoring) {
                            // hiddenIds is replaced only when a non-empty array was saved;
                            // otherwise the current list stays.
                            val hiddenIds = bundle.getLongArray(obj.joinKey(key, "hidden"))
                            if (hiddenIds != null && hiddenIds.isNotEmpty()) {
                                obj.hiddenIds = hiddenIds.toMutableList()
                            }

                            result.addAll(l)
                        }
                    }
                }

                result
            }

            if (waypoints.isNotEmpty() && !isRestoring) {
                val obj = weakReference.get()
                if (obj == null || isRestoring) return@launch

                obj.setWaypoints(waypoints)
                // Restored after setWaypoints, so the focus setter can find the matching entry.
                val focused = bundle.getParcelable<Waypoint>(obj.joinKey(key, "focused"))
                if (null != focused) {
                    obj.focusedWaypoint = focused
                }
                obj.mapView?.redraw()
            }
        }
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        // With no waypoints nothing is written, so a later restore finds no ids and loads nothing.
        // The focused waypoint and hidden ids use keys derived from the same base key that restore
        // reads.
        if (waypoints.isEmpty()) return
        outState.putLongArray(key, toIdArray(waypoints))
        val fwp = focusedWaypoint
        if (null != fwp) {
            outState.putParcelable(joinKey(key, "focused"), fwp)
        }

        if (hiddenIds.isNotEmpty()) outState.putLongArray(joinKey(key, "hidden"), hiddenIds.toLongArray())
    }

    /**
     * Set to false if the given waypoint should not be displayed.
     *
     * @param waypoint The waypoint to show or hide.
     * @param visible If `false` the given [Waypoint] instance will NOT be displayed; otherwise displayed.
     */
    fun setVisible(waypoint: Waypoint?, visible: Boolean) {
        if (null == waypoint) return

        synchronized(hiddenIds) {
            if (!visible) {
                hiddenIds.add(waypoint.id)
            } else {
                hiddenIds.remove(waypoint.id)
            }
        }
    }

    private fun toIdArray(waypoints: List<Waypoint>): LongArray {
        return ListItem.toIdArray(waypoints)
    }

    private fun createLabelText(wp: Waypoint): String {
        val name = wp.name
        // A blank name shows an ellipsis so the bubble is never empty. Each enabled item adds one
        // line.
        val strBuilder = StringBuilder(if (name.isBlank()) "\u2026" else name)

        wp.description?.let {
            if (!it.isBlank()) {
                strBuilder.append("\n").append(it)
            }
        }

        if (labelConfig.isAlt && wp.hasAltitude()) {
            strBuilder.append("\n").append(appContext.getString(R.string.altitude))
                .append(": ")
                .append(UnitFormatter.formatAltitude(wp.altitude, distFormatter).format(appContext))
        }

        if (labelConfig.isDistance || labelConfig.isBearing) {
            // Without a last known location, the distance and bearing lines are left out.
            val curLoc = LocationUtils.lastKnownLocation(appContext)
            curLoc?.let { loc ->
                if (labelConfig.isDistance) {
                    strBuilder.append("\n")
                        .append(appContext.getString(R.string.distance)).append(": ")
                    val curDist =
                        routeCalculator.distance(wp.geoPoint, loc)
                    strBuilder.append(UnitFormatter.formatDistance(curDist, distFormatter).format(appContext))
                }

                if (labelConfig.isBearing) {
                    strBuilder.append("\n")
                        .append(appContext.getString(R.string.bearing))
                        .append(": ")
                    // Bearing runs from the current location to the waypoint.
                    val curBearing = routeCalculator.bearing(loc, wp.geoPoint).toFloat()
                    strBuilder.append(
                        UnitFormatter.formatBearing(curBearing, distFormatter)
                            .format(appContext, MeasureValue.DisplayStyle.NORMAL)
                    )
                }
            }
        }

        if (labelConfig.isCoords) {
            strBuilder.append("\n").append(geocoder.format(wp.geoPoint))
        }

        return strBuilder.toString()
    }

    private fun getEntryForWaypoint(wp: Waypoint): WaypointEntry? {
        synchronized(wpEntries) {
            for (entry in wpEntries) {
                if (entry.waypoint.id == wp.id) return entry
            }
        }
        return null
    }

    private fun hitTest(icon: WaypointIconProvider.MapIcon, pt: ScreenPoint, x: Float, y: Float): Boolean {
        tmpRect.set(
            pt.x,
            pt.y,
            pt.x + icon.getWidth(),
            pt.y + icon.getHeight()
        )
        // The rect starts at the anchor point and is shifted by the icon's anchor fraction. A 32
        // px wide icon with anchorX 0.5 moves left by 16, so the icon is centered on the point.
        val adjustX = -(icon.getWidth() * icon.getAnchorX())
        val adjustY = -(icon.getHeight() * icon.getAnchorY())
        tmpRect.offset(adjustX, adjustY)

        /* widen narrow icons to a minimum touch width */
        val width = tmpRect.width()
        // For example, a 32 px icon with a 48 px minimum grows by 8 px on each side; its height is
        // kept.
        if (width < labelPadding) {
            val offset = (labelPadding - tmpRect.width()) / 2f
            tmpRect.inset(-offset, 0f)
        }

        return tmpRect.contains(x, y)
    }

    fun findWaypointAt(x: Float, y: Float): Waypoint? {
        for (entry in wpEntries) {
            if (entry.isActive && hitTest(entry.icon, entry.anchorPoint, x, y)) return entry.waypoint
        }
        return null
    }

    init {
        zIndex = 300
    }

    /**
     * Held per instance, so a later restore replaces only this overlay's job, and detaching
     * this overlay cancels only its own job.
     */
    private var restoreStateJob: Job? = null
}
