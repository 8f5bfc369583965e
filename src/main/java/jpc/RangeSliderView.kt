/*
 * Draws a horizontal track along the bottom edge with two square thumbs, and lets the start thumb
 * be dragged by touch. onSizeChanged must run before drawing or touch, since it lays out both
 * thumbs from the view size. Each thumb's bounds follow its position through the SliderThumb
 * setter, and the touch handler only moves the start thumb.
 */
package jpc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.miberen.mapapp.R
import lib.R as LibR

class RangeSliderView(ctx: Context, set: AttributeSet? = null) : View(ctx, set) {

    private val edgeMargin = ctx.resources.getDimension(R.dimen.list_item_small)
    private val trackHeight = ctx.resources.getDimension(LibR.dimen.divider)

    private val thumbSize: Float
    private val thumbRadius: Float

    private val startThumb: SliderThumb
    private val endThumb: SliderThumb

    private var viewWidth = 0f

    private var viewHeight = 0f

    private val fillPaint: Paint
    private val strokePaint: Paint

    init {
        thumbSize = ctx.resources.getDimension(R.dimen.list_item_small)
        thumbRadius = thumbSize / 2f
        startThumb = SliderThumb(thumbSize)
        endThumb = SliderThumb(thumbSize)

        fillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.BLUE
        }
        strokePaint = Paint().apply {
            isAntiAlias = true
            color = Color.RED
            style = Paint.Style.STROKE
            strokeWidth = ctx.resources.getDimension(R.dimen.list_item_divider)
        }
    }

    private fun drawThumb(canvas:Canvas, thumb: SliderThumb) {
        val cx = thumb.position
        val cy = thumb.position
        canvas.drawRect(thumb.bounds, strokePaint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val trackWidth = viewWidth - 2 * edgeMargin
        // The track is a strip trackHeight tall along the bottom, drawn before the thumbs so they
        // appear on top of it.
        canvas.drawRect(edgeMargin, viewHeight - trackHeight, trackWidth, viewHeight, fillPaint)
        drawThumb(canvas, startThumb)
        drawThumb(canvas, endThumb)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        // The start thumb is centred on edgeMargin and sits on the bottom edge with height
        // thumbSize.
        startThumb.bounds.set(edgeMargin -thumbRadius, h - thumbSize, edgeMargin+ thumbRadius, h.toFloat())
        startThumb.position = edgeMargin
        endThumb.bounds.set(w - edgeMargin * 2, h - thumbSize, viewWidth, viewHeight)
        // Bounds are set before position because the position setter keeps the rectangle's current
        // width and top and moves only its left edge.
        endThumb.position = w - edgeMargin * 2
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        return when(event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false outside the start thumb declines the gesture, so the view gets
                // no later events from it.
                if (startThumb.bounds.contains(x, y)) {
                    startThumb.pressed = true
                    true
                } else {
                    false
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (startThumb.pressed) {
                    // The thumb follows the raw x coordinate; y is ignored while dragging.
                    startThumb.position = x
                    invalidate()
                    true
                } else {
                    false
                }
            }
            else -> {
                false
            }
        }
    }

    /**
     * Keeps a thumb's hit and draw rectangle horizontally centred on its position.
     */
    private class SliderThumb(size: Float) {
        val bounds = RectF(0f, 0f, size, size)
        private val halfSize = size / 2

        var position = 0f
            set(value) {
                // Example: with size 48, position 100 moves the left edge to 76, so the rectangle
                // spans 76 to 124.
                bounds.offsetTo(value - halfSize, bounds.top)
                field = value
            }

        var pressed = false
    }
}
