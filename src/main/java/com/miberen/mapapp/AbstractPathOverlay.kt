package com.miberen.mapapp

import geo.BoundingBox
import geo.ScreenPoint
import app.listeners.MapOverlay
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import androidx.core.content.ContextCompat
import res.DimenRes

/**
 * An abstract base class for path-like (one linear graphic element) map overlays. It provides some helper methods and
 * fields for subclasses.
 *
 * @param ctx The context.
 */
abstract class AbstractPathOverlay protected constructor(ctx: Context) : MapOverlay() {

    private val appContext: Context

    /** A predefined instance used for the start point. */
    val startPoint = ScreenPoint()

    /** A predefined instance used for the end point. */
    val endPoint = ScreenPoint()

    /** The path used for several drawing operations. */
    private val linePath = Path()

    open var baseStrokeWidth = ctx.resources.getDimension(DimenRes.baseStrokeWidth)
        set(value) {
            // Halo and arrow sizes follow the stroke width. For example, a width of 2 gives a halo
            // of 10 and an arrow of 5.
            field = value
            haloWidth = value * 5
            arrowSize = value * 2.5f
        }
    /**
     * These use the initial width. Later changes go through the setter above.
     */
    var haloWidth: Float = baseStrokeWidth * 5
    var arrowSize: Float = baseStrokeWidth * 2.5f

    val colorPrimary: Int
    val colorHighlight: Int
    val colorOutline: Int
    val colorAccent: Int
    val colorStroke: Int
    val colorStrokeAlt: Int
    val colorBorder: Int
    val colorLabel: Int
    val labelOffset: Float

    private val strokePaint: Paint
    private val altPaint: Paint
    private val dashPaint: Paint

    init {
        appContext = ctx.applicationContext

        val res = ctx.resources

        colorPrimary = ContextCompat.getColor(ctx, ColorRes.colorPrimary)
        colorHighlight = ContextCompat.getColor(ctx, ColorRes.colorHighlight)
        colorOutline = ContextCompat.getColor(ctx, ColorRes.colorOutline)
        colorAccent = ContextCompat.getColor(ctx, ColorRes.colorAccent)
        colorStroke = ContextCompat.getColor(ctx, ColorRes.colorStroke)
        colorStrokeAlt = ContextCompat.getColor(ctx, ColorRes.colorStrokeAlt)
        colorBorder = ContextCompat.getColor(ctx, ColorRes.colorBorder)
        colorLabel = ContextCompat.getColor(ctx, ColorRes.colorLabel)

        labelOffset = res.getDimension(DimenRes.labelOffset)

        strokePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = colorStroke
            strokeWidth = res.getDimension(DimenRes.strokeWidth)
            isAntiAlias = true
        }

        // This copy shares the stroke style, width and anti-aliasing of strokePaint and differs
        // only in color.
        altPaint = Paint(strokePaint).apply {
            color = colorStrokeAlt
        }

        // This is derived from altPaint, so it has the alternate color. The dash and gap lengths
        // both equal the stroke width, for example 3 px on and 3 px off.
        dashPaint = Paint(altPaint).apply {
            val sw = res.getDimension(DimenRes.strokeWidth)
            pathEffect = DashPathEffect(floatArrayOf(sw, sw), 0f)
        }
    }

    protected fun getPaint(idx: Int): Paint {
        return when(idx) {
            0 -> strokePaint
            1 -> altPaint
            else -> dashPaint
        }
    }

    /**
     * Apply the provided color to all paint-objects.
     *
     * @param color The new color.
     */
    open fun setColor(color: Int) {
        strokePaint.color = color
        altPaint.apply {
            this.color = color
            // The alpha is set after the color, because setting the color replaces the alpha too.
            // 204 of 255 is 80 % opacity.
            alpha = 204
        }
        dashPaint.apply {
            this.color = color
            alpha = 204
        }
    }

    /**
     * Apply the provided width to all paint-objects.
     *
     * @param width The new stroke-width.
     */
    open fun setStrokeWidth(width: Float) {
        strokePaint.strokeWidth = width
        altPaint.strokeWidth = width
        // The dash and gap lengths follow the new width.
        dashPaint.strokeWidth = width
        dashPaint.pathEffect = DashPathEffect(floatArrayOf(width, width), 0f)
    }

    /**
     * Draws a line segment from (x1, y1) to (x2, y2).
     * Paint indices below 3 are drawn with [Canvas.drawLine], others via a [Path].
     *
     * @param paintIndex 0 for strokePaint, 1 for altPaint, any other value for dashPaint.
     */
    fun drawSegment(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, paintIndex: Int) {
        val p = getPaint(paintIndex)
        // Index 2 selects dashPaint but is still drawn with drawLine. Only indices 3 and above use
        // the shared path.
        if (paintIndex < 3) {
            c.drawLine(x1, y1, x2, y2, p)
        } else {
            val path = linePath
            path.apply {
                // The single path instance is reused, so it must be cleared before each segment.
                reset()
                path.moveTo(x1, y1)
                path.lineTo(x2, y2)
            }
            c.drawPath(path, p)
        }
    }

    fun drawSegmentBetween(c: Canvas, p0: ScreenPoint, p1: ScreenPoint, paintIndex: Int) {
        drawSegment(c, p0.x, p0.y, p1.x, p1.y, paintIndex)
    }

    val drawStyle = BoundingBox()

}
