/*
 * Draws waypoint icons with optional text labels on the map. Callers add items with addWaypoint
 * and give them text. setText measures the text once and caches a StaticLayout and its bounds,
 * which drawContent reuses on every frame. drawContent projects each active item and draws its
 * icon if the point lies inside visibleBounds. If the item has a label, a filled box with the text
 * is drawn centred just below the point. The inner item class shares the overlay's text paint,
 * padding and maximum width.
 */
package app.listeners

import geo.GeoPoint
import geo.ScreenPoint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.MapView
import com.miberen.mapapp.WaypointIconProvider
import kotlin.math.min
import res.ColorResIds
import res.DimenRes

class LabelOverlay(ctx: Context) : MapOverlay() {

    private val items = ArrayList<LabelItem>()
    private val iconProvider = WaypointIconProvider(ctx)
    private val screenPoint = ScreenPoint()

    private val fillPaint: Paint
    private val textPaint: TextPaint
    private val labelBox = RectF()
    private val visibleBounds = Rect()
    private val insetBounds = Rect()

    private val labelPadding: Int
    private val maxWidth: Float
    private val labelOffsetY: Float
    private val insetSize: Int

    init {
        fillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = ContextCompat.getColor(ctx, ColorResIds.labelBackground)
        }

        textPaint = TextPaint().apply {
            isAntiAlias = true
            textSize = ctx.resources.getDimension(DimenRes.labelTextSize)
            typeface = Typeface.DEFAULT
            color = ContextCompat.getColor(ctx, ColorResIds.labelText)
        }

        with(ctx.resources) {
            labelPadding = getDimensionPixelSize(DimenRes.marginSmall)
            maxWidth = getDimension(DimenRes.labelMaxWidth)
            labelOffsetY = getDimension(DimenRes.markerRadius)
            insetSize = getDimensionPixelSize(DimenRes.screenInset)
        }
    }

    override fun drawContent(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        mapView.invalidateRect(visibleBounds)
        // insetBounds copies visibleBounds as it stands after the call above and shrinks it by
        // insetSize on each side. For example, 0..1080 by 0..1920 with an inset of 40 becomes
        // 40..1040 by 40..1880.
        insetBounds.set(visibleBounds)
        insetBounds.inset(insetSize, insetSize)

        for (item in items) {
            if (!item.active) continue
            mapView.projectMapCenter(item.location, screenPoint)

            val px = screenPoint.x.toInt()
            val py = screenPoint.y.toInt()
            item.drawable = visibleBounds.contains(px, py)
            // labelVisible is true only for points within insetSize of an edge or outside the
            // view.
            item.labelVisible = !insetBounds.contains(px, py)

            if (item.drawable) {
                iconProvider.drawIcon(canvas, item.icon, screenPoint.x, screenPoint.y)

                if (item.hasLabel) {
                    // save/restore undoes both translations, so the next item starts from the
                    // untranslated canvas.
                    canvas.save()
                    canvas.translate(screenPoint.x.toFloat(), screenPoint.y.toFloat())
                    // Because bounds starts at 0, moving left by centerX centres the box
                    // horizontally on the point. Moving down by the marker radius places it under
                    // the icon.
                    canvas.translate(-item.bounds!!.centerX().toFloat(), labelOffsetY)
                    labelBox.set(item.bounds!!)
                    canvas.drawRect(labelBox, fillPaint)
                    item.layout!!.draw(canvas)
                    canvas.restore()
                }
            }
        }
    }

    fun addWaypoint(lat: Double, lon: Double): LabelItem {
        // The `!!` throws if the provider has no green waypoint icon. New items are active but
        // have no label until setText is called and textEnabled is set.
        val item = LabelItem(iconProvider.getIcon(WaypointIconProvider.IconId.WAYPOINT_GREEN)!!, lat, lon)
        items.add(item)

        return item
    }

    /**
     * Declared inner so setText can use the overlay's textPaint, labelPadding and maxWidth.
     */
    inner class LabelItem(val icon: WaypointIconProvider.MapIcon, val location: GeoPoint) {
        constructor(icon: WaypointIconProvider.MapIcon, lat: Double, lon: Double) : this(icon, GeoPoint(lat, lon))

        var layout: StaticLayout? = null
            private set

        var labelVisible = false

        var bounds: Rect? = null
            private set

        private var text: String? = null

        var textEnabled = false

        var drawable = true
        var active = true

        private val textBounds = Rect()

        /**
         * Null text leaves the previous layout, bounds and text unchanged.
         */
        fun setText(t: String?) {
            if (t != null) {
                // Trailing empty lines are dropped. Each line is measured with padding added on
                // both sides, so a 100 px line with 8 px padding counts as 116.
                val lines = t.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var maxLineWidth = 0

                for (line in lines) {
                    textPaint.getTextBounds(line, 0, line.length, textBounds)
                    textBounds.inset(-labelPadding, -labelPadding)
                    if (textBounds.width() > maxLineWidth) maxLineWidth = textBounds.width()
                }

                // The wrap width is the widest padded line, capped at maxWidth. The layout centres
                // each line, wraps longer ones and uses labelPadding as extra line spacing.
                val constraintWidth = min(maxLineWidth.toFloat(), maxWidth).toInt()
                layout = StaticLayout(
                    t,
                    textPaint,
                    constraintWidth,
                    Layout.Alignment.ALIGN_CENTER,
                    1f,
                    labelPadding.toFloat(),
                    true
                )
                // bounds covers the whole layout from the origin. drawContent uses it both for the
                // background box and for centring.
                bounds = Rect(0, 0, layout!!.width, layout!!.height)
                this.text = t
            }
        }

        /**
         * True only when textEnabled is set and setText has been given non-null text.
         */
        val hasLabel: Boolean
            get() = textEnabled && this.text != null
    }

}
