package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import kotlin.math.ceil

/**
 * A [MapBubble] showing lines of text, drawn with [draw] beside an anchor point; the shape
 * [MapBubble.Shape.RectWithArrow] points at it.
 */
@Suppress("UNUSED_PARAMETER")
class TextBubble(
    ctx: Context,
    attrs: AttributeSet?,
    textSize: Float,
    textColor: Int,
    backgroundColor: Int,
    private val textAlignment: Layout.Alignment,
    private val horizontalAlignment: HorizontalAlignment,
    private var verticalAlignment: VerticalAlignment
) : MapBubble {

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        this.textSize = textSize
    }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
    private var strokePaint: Paint? = null
    private var shape = MapBubble.Shape.Rect
    private var paddingH = 0f
    private var paddingV = 0f
    private var cornerRadius = 0f
    private var text = ""
    private var maxWidth = Float.MAX_VALUE
    private var layout: StaticLayout? = null
    private val rect = RectF()
    private val path = Path()

    fun setShape(shape: MapBubble.Shape) {
        this.shape = shape
    }

    fun setStrokePaint(paint: Paint?) {
        strokePaint = paint
    }

    fun setPaddingHorizontal(padding: Float) {
        paddingH = padding
    }

    fun setPaddingVertical(padding: Float) {
        paddingV = padding
    }

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
    }

    fun setDrawShadow(shadow: Boolean) {
        if (shadow) backgroundPaint.setShadowLayer(4f, 0f, 2f, 0x66000000) else backgroundPaint.clearShadowLayer()
    }

    fun setVerticalAlignment(alignment: VerticalAlignment) {
        verticalAlignment = alignment
    }

    fun setTextSize(size: Float) {
        textPaint.textSize = size
        layout = null
    }

    fun setMaxWidth(width: Float) {
        maxWidth = width
        layout = null
    }

    fun setText(text: String) {
        this.text = text
        layout = null
    }

    /**
     * Draws the bubble with its anchor at [x], [y].
     */
    fun draw(canvas: Canvas, x: Float, y: Float) {
        val l = layout ?: run {
            val width = ceil(minOf(maxWidth, text.split('\n').maxOf { textPaint.measureText(it) })).toInt().coerceAtLeast(1)
            StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width).setAlignment(textAlignment).build()
        }.also { layout = it }
        val w = l.width + 2 * paddingH
        val h = l.height + 2 * paddingV
        val arrow = if (shape == MapBubble.Shape.RectWithArrow && verticalAlignment != VerticalAlignment.CENTER) paddingV else 0f
        val left = when (horizontalAlignment) {
            HorizontalAlignment.LEFT -> x - w
            HorizontalAlignment.CENTER -> x - w / 2
            HorizontalAlignment.RIGHT -> x
        }
        val top = when (verticalAlignment) {
            VerticalAlignment.BOTTOM -> y + arrow
            VerticalAlignment.TOP -> y - arrow - h
            VerticalAlignment.CENTER -> y - h / 2
        }
        rect.set(left, top, left + w, top + h)
        path.reset()
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        if (arrow > 0f) {
            val base = if (verticalAlignment == VerticalAlignment.BOTTOM) rect.top else rect.bottom
            path.moveTo(x - arrow, base)
            path.lineTo(x, y)
            path.lineTo(x + arrow, base)
            path.close()
        }
        canvas.drawPath(path, backgroundPaint)
        strokePaint?.let { canvas.drawPath(path, it) }
        canvas.save()
        canvas.translate(left + paddingH, top + paddingV)
        l.draw(canvas)
        canvas.restore()
    }
}
