/*
 * Shows the reported device location as a filled dot over a larger halo, with a callout listing
 * the name, description, altitude, and any stored distance, bearing and extra text.
 * onLocationChanged stores the fix and replaces the waypoint with a new one at that position. It
 * then calls updateLocation, which goes through applyLocation to add distance or bearing extras
 * and rebuild the callout text. drawContent projects the waypoint on each frame and draws the
 * halo, dot and callout at that screen point. The waypoint is the only state kept in a Bundle by
 * saveState and restoreState.
 */
package app.listeners

import geo.ScreenPoint
import model.Waypoint
import R.GeoCalc
import R.MeasureValue
import R.UnitFormatter
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.text.Layout
import android.view.MotionEvent
import kotlin.math.hypot
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.MapView
import com.miberen.mapapp.LocationSourceBase
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.TextBubble as Callout
import com.miberen.mapapp.ui.HorizontalAlignment as CalloutAlign
import com.miberen.mapapp.ui.MapBubble as CalloutStyle
import com.miberen.mapapp.ui.VerticalAlignment as CoordinateFormats
import model.TrackingSettings
import res.ColorResIds
import res.DimenRes

/**
 * Overlay drawing a marker and a callout at the position of a waypoint: the device's location, as
 * the tracking service reports it ([onLocationChanged]).
 */
class LocationOverlay(
    private val context: Context,
    markerColor: Int,
    private val radius: Float,
    calloutMaxWidth: Float,
    private val altitudeLabel: String?,
    private val distanceLabel: String?,
    private val bearingLabel: String?
) : LocationSourceBase(context) {

    private val circlePaint: Paint
    private val outlinePaint: Paint
    private val haloRadius: Float

    private val strokePaint: Paint

    private val tracker = GeoCalc()

    /**
     * Null until a fix arrives or a waypoint is restored. drawContent, saveState and
     * refreshCallout do nothing while it is null.
     */
    private var waypoint: Waypoint? = null

    /**
     * updateLocation passes these flags into applyLocation, which stores the values it was given
     * after each successful run.
     */
    private var gpsEnabled = false
    private var networkEnabled = false

    private val callout: Callout
    private val anchor = ScreenPoint()

    private val formatter = MeasureValue()

    private val calloutMarginH: Int
    private val calloutMarginV: Int
    private val calloutPadding: Int

    init {
        circlePaint = Paint().apply {
            isAntiAlias = true
            color = markerColor
        }
        outlinePaint = Paint(circlePaint).apply { color = ContextCompat.getColor(context, ColorResIds.markerHalo) }
        // The halo is twice the dot radius, so a 6 px dot has a 12 px halo, and isHit accepts
        // touches up to 24 px from the anchor.
        haloRadius = radius * 2

        strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(context, ColorResIds.calloutStroke)
            strokeWidth = context.resources.getDimension(DimenRes.outlineWidth)
        }

        // The text is filled in later by updateCallout. drawContent replaces the vertical
        // alignment given here on every frame.
        callout = Callout(
            context,
            null,
            context.resources.getDimension(R.dimen.map_text_size),
            ContextCompat.getColor(context, ColorResIds.calloutText),
            ContextCompat.getColor(context, ColorResIds.calloutBackground),
            Layout.Alignment.ALIGN_CENTER,
            CalloutAlign.CENTER,
            CoordinateFormats.TOP
        ).apply {
            setShape(CalloutStyle.Shape.RectWithArrow)
            setStrokePaint(strokePaint)
            val padding = context.resources.getDimension(DimenRes.calloutPadding)
            setPaddingHorizontal(padding)
            setPaddingVertical(padding)
            // The corner radius is half the padding, so 8 px padding gives 4 px corners.
            setCornerRadius(padding / 2f)
            setMaxWidth(calloutMaxWidth)
        }

        with(context.resources) {
            calloutMarginH = getDimensionPixelSize(DimenRes.marginLarge)
            calloutMarginV = getDimensionPixelSize(DimenRes.marginSmall)
            calloutPadding = getDimensionPixelSize(DimenRes.marginSmall)
        }

        // Raises zIndex from the base default of -1.
        zIndex = 500
    }

    private fun updateCallout(wp: Waypoint, text: String?) {
        // Non-null text is used as given. Otherwise the lines are, in order: name, description if
        // not blank, altitude, distance, bearing and the dk_ai text. Each optional line begins on
        // a new line and is prefixed with "label: " when its label is non-null.
        val calloutStr = text ?: StringBuilder()
            .append(wp.name)
            .apply {
                val inf = wp.description
                if (!inf.isNullOrBlank()) append("\n").append(wp.description)
            }
            .apply {
                if (wp.hasAltitude()) {
                    append("\n")
                    altitudeLabel?.let { append("$it: ") }
                    append(UnitFormatter.formatAltitude(wp.altitude, formatter).format(context))
                }

                if (wp.hasExtra("dk_d")) {
                    append("\n")
                    distanceLabel?.let { append("$it: ") }
                    // The casts require dk_d and dk_b to hold Double and dk_ai to hold String; any
                    // other type throws ClassCastException.
                    append(UnitFormatter.formatDistance(wp.getExtra("dk_d") as Double, formatter).format(context))
                }

                if (wp.hasExtra("dk_b")) {
                    append("\n")
                    bearingLabel?.let { append("$it: ") }
                    append(
                        UnitFormatter.formatBearing((wp.getExtra("dk_b") as Double).toFloat(), formatter)
                            .format(context, MeasureValue.DisplayStyle.SHORT)
                    )
                }

                if (wp.hasExtra("dk_ai")) {
                    append("\n")
                    append(wp.getExtra("dk_ai") as String)
                }
            }.toString()

        callout.setText(calloutStr)
    }

    private fun applyLocation(
        location: Location,
        gps: Boolean,
        network: Boolean,
    ): Boolean {
        // With no waypoint this returns false and changes nothing, not even the stored flags.
        val wpCached = waypoint ?: return false

        // Holding the waypoint's lock means any other code that locks it sees the extras and the
        // callout text change together.
        synchronized(wpCached) {
            // gps adds the distance from the fix to the waypoint, and network adds the bearing.
            // Each value stays under its key until it is overwritten or the waypoint is replaced.
            if (gps) {
                val d = tracker.distance(location, wpCached.geoPoint)
                wpCached.putExtra("dk_d", d)
            }

            if (network) {
                val b = tracker.bearing(location, wpCached.geoPoint)
                wpCached.putExtra("dk_b", b)
            }

            updateCallout(wpCached, null)
        }

        gpsEnabled = gps
        networkEnabled = network

        return true
    }

    override fun drawContent(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        val myLocWp = waypoint ?: return
        mapView.projectMapCenter(myLocWp.geoPoint, anchor)
        // The callout switches to BOTTOM when the anchor is in the top quarter of the view. With a
        // height of 800, y 150 is below 200 and gives BOTTOM, while y 300 gives TOP.
        callout.setVerticalAlignment(if (anchor.y < (mapView as View).height * 0.25) CoordinateFormats.BOTTOM else CoordinateFormats.TOP)

        // The halo is drawn before the dot so the dot lies on top. The translation is undone
        // before the callout, which takes screen coordinates itself.
        canvas.save()
        canvas.translate(anchor.x, anchor.y)
        canvas.drawCircle(0f, 0f, haloRadius, outlinePaint)
        canvas.drawCircle(0f, 0f, radius, circlePaint)

        canvas.restore()

        callout.draw(canvas, anchor.x, anchor.y)
    }

    /**
     * Unlike the base class, this override neither restores nor saves visibility; only the
     * waypoint goes through the Bundle. A missing key or a null value leaves the current waypoint
     * in place.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        if (savedInstanceState.containsKey(key)) {
            val savedWp = savedInstanceState.getParcelable<Waypoint>(key)
            if (savedWp != null) {
                this.waypoint = savedWp
                updateCallout(savedWp, null)
            }
        }
    }

    /**
     * Saving holds this overlay's monitor.
     */
    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        waypoint?.also { outState.putParcelable(key, it) }
    }

    fun setCalloutMaxWidth(f: Float) {
        callout.setMaxWidth(f)
    }

    /**
     * Rebuilds the callout text from the current waypoint and its extras; does nothing when there
     * is no waypoint.
     */
    fun refreshCallout() {
        waypoint?.also { updateCallout(it, null) }
    }

    /** The last location the service reported. */
    private var location: Location? = null

    fun getLocation(): Location? = location

    /** True when [e] is on the marker. */
    fun isHit(e: MotionEvent): Boolean = hypot(e.x - anchor.x, e.y - anchor.y) <= haloRadius * 2

    /**
     * Speed and status updates are ignored.
     */
    override fun onSpeedChanged(speed: Float) {}

    override fun onStatusChanged(status: Int) {}

    /**
     * Moves the marker to [location], named as the device's location.
     */
    override fun onLocationChanged(location: Location, trackingSettings: TrackingSettings, force: Boolean) {
        // Every fix creates a new waypoint with the localized name and the fix time, so earlier
        // distance, bearing and dk_ai extras are dropped. Altitude is copied only when the fix has
        // one. trackingSettings and force are not read.
        this.location = location
        waypoint = Waypoint(context.getString(R.string.locationWaypointName), location.latitude, location.longitude, location.time).apply {
            if (location.hasAltitude()) altitude = location.altitude
        }
        updateLocation(location)
    }

    /**
     * Reuses the flags stored by the last successful applyLocation and returns its result, which
     * is false when there is no waypoint.
     */
    fun updateLocation(loc: Location): Boolean {
        return applyLocation(loc, gpsEnabled, networkEnabled)
    }
}
