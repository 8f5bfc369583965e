/*
 * Draws a dashed line from the current location to a target, the target's map icon, and optionally
 * a distance label placed along the line near the start. setLocation and setTarget store the two
 * positions. When labels are on and both positions are known, setLocation formats the distance and
 * measures its text once. drawContent then only reuses that text and the prepared paints and
 * screen points. Nothing is drawn until both a location and a target exist.
 */
package app.listeners

import geometry.Vector2D
import geo.ScreenPoint
import R.MeasureValue
import R.UnitFormatter
import util.ColorHelper
import com.miberen.mapapp.MapView
import com.miberen.mapapp.WaypointIconProvider
import com.miberen.mapapp.ui.PathEffects
import res.DimenRes
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location

class TargetLineOverlay(ctx: Context, targetMapIcon: WaypointIconProvider.MapIcon, color: Int, textSize: Float, showLabel:
Boolean) : MapOverlay() {

    /**
     * This stays null until setTarget is called, and drawContent draws nothing until then.
     */
    private var target: Location? = null
    private var location: Location? = null
    private var label: String? = null

    private val showLabel: Boolean
    private val targetMapIcon: WaypointIconProvider.MapIcon
    private val linePaint: Paint
    private val labelPaint: Paint
    private val labelBackgroundPaint: Paint
    private val iconProvider: WaypointIconProvider
    private val startScreen: ScreenPoint
    private val targetScreen: ScreenPoint
    private val lineStart: ScreenPoint
    private val lineEnd: ScreenPoint
    private val textBounds: Rect
    private val labelRect: RectF
    private val appContext: Context
    private val measure: MeasureValue
    private val startVector: Vector2D
    private val offsetVector: Vector2D
    private val path: Path
    private val cornerRadius: Float
    private val labelDistance: Float

    init {
        this.showLabel = showLabel
        this.targetMapIcon = targetMapIcon

        linePaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
            this.color = color
            isAntiAlias = true
        }

        labelPaint = Paint().apply {
            this.color = Color.WHITE
            this.textSize = textSize
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        labelBackgroundPaint = Paint().apply {
            this.color = ColorHelper.deriveColor(color)
            isAntiAlias = true
            // The box behind the label uses a colour derived from the line colour, made partly
            // transparent.
            alpha = 153
        }

        iconProvider = WaypointIconProvider(ctx)
        startScreen = ScreenPoint()
        targetScreen = ScreenPoint()

        lineStart = ScreenPoint()
        lineEnd = ScreenPoint()
        textBounds = Rect()
        labelRect = RectF()
        appContext = ctx.applicationContext
        measure = MeasureValue()
        startVector = Vector2D()
        offsetVector = Vector2D()
        path = Path()

        val resources = ctx.resources
        cornerRadius = resources.getDimension(DimenRes.labelCornerRadius)
        labelDistance = resources.getDimension(DimenRes.labelDistance)
        val dash = resources.getDimension(DimenRes.dashLength)
        // The dash pattern makes the target line a dashed stroke.
        linePaint.pathEffect = PathEffects.dashEffect(dash)

        // The overlay's zIndex is fixed at 400 when it is built.
        zIndex = 400
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        val myLoc = location ?: return
        val tgt = target ?: return

        // This call takes both coordinates and writes the screen ends of the line into lineStart
        // and lineEnd. When it returns false, neither the line, the icon nor the label is drawn.
        if (!mapView.zoomToBounds(myLoc.latitude, myLoc.longitude, tgt.latitude, tgt.longitude, lineStart, lineEnd, true)) {
            return
        }

        path.reset()
        path.moveTo(lineStart.x, lineStart.y)
        path.lineTo(lineEnd.x, lineEnd.y)
        c.drawPath(path, linePaint)

        // The true screen positions are projected separately from the line ends; the icon and the
        // label are placed from these.
        mapView.projectLocation(myLoc, startScreen)
        mapView.projectLocation(tgt, targetScreen)

        iconProvider.drawIcon(c, targetMapIcon, targetScreen.x, targetScreen.y)

        val label = label
        // With labels off, or before setLocation has computed any text, drawing stops after the
        // icon.
        if (!showLabel || label == null) return

        startVector.set(startScreen.x, startScreen.y)
        offsetVector.set(targetScreen.x, targetScreen.y)
        offsetVector.subtract(startVector)
        // The label is drawn only when the two points are more than 2·labelDistance apart on
        // screen. Example: labelDistance 50, start (100, 100), target (400, 500). The offset (300,
        // 400) has length 500, which is over 100, so it is scaled to (30, 40) and the label centre
        // is (130, 140).
        if (offsetVector.length() > labelDistance * 2) {
            offsetVector.normalize().setLength(labelDistance)
            val labelCenterX = startScreen.x + offsetVector.x()
            val labelCenterY = startScreen.y + offsetVector.y()

            val labelCenterXFloat = labelCenterX.toFloat()
            val labelCenterYFloat = labelCenterY.toFloat()

            // textBounds was measured in setLocation and already widened by cornerRadius on each
            // side. A text of 80×20 with radius 8 gives a 96×36 box.
            val hw = textBounds.width() / 2f
            val hh = textBounds.height() / 2f

            labelRect.set(labelCenterXFloat - hw, labelCenterYFloat - hh, labelCenterXFloat + hw, labelCenterYFloat + hh)
            c.drawRoundRect(labelRect, cornerRadius, cornerRadius, labelBackgroundPaint)
            // The text is centred horizontally by the paint. The baseline is lowered by half the
            // text size, less half the corner radius, so the text sits roughly mid-box.
            c.drawText(label, labelCenterXFloat, labelCenterYFloat - cornerRadius / 2f + labelPaint.textSize / 2f, labelPaint)
        }
    }

    fun setTarget(target: Location, label: String) {
        this.target = target
        // Re-running setLocation with the last known location recomputes the label for the new
        // target.
        location?.let { setLocation(it) }
    }

    fun setLocation(loc: Location) {
        this.location = loc
        // With labels off, the distance is never computed and the label stays null.
        if (!showLabel) return

        // The distance label is computed only when a target is already set. If the location comes
        // first, setTarget computes it.
        target?.let { tgt ->
            val dist = loc.distanceTo(tgt)
            // distanceTo gives metres as a Float. The distance is formatted and measured here,
            // once per update, instead of on every frame.
            label = UnitFormatter.formatDistance(dist.toDouble(), measure).format(appContext)
            labelPaint.getTextBounds(label, 0, label!!.length, textBounds)
            // The negative inset grows the measured bounds by cornerRadius on every side, as
            // padding for the rounded box.
            textBounds.inset(-cornerRadius.toInt(), -cornerRadius.toInt())
        }
    }
}
