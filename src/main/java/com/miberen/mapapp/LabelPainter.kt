package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import utils.StringUtils

/**
 * Draws short map labels: text centred on a point on a box of the background colour.
 */
class LabelPainter(ctx: Context) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val backgroundPaint = Paint()
    private val padding = ctx.resources.displayMetrics.density * 2
    private var maxLength = Int.MAX_VALUE
    private val bounds = Rect()
    private val box = RectF()

    fun setTextColor(color: Int) {
        textPaint.color = color
    }

    fun setBackgroundColor(color: Int) {
        backgroundPaint.color = color
    }

    fun setTextSize(size: Float) {
        textPaint.textSize = size
    }

    /** Longer texts are cut to this many characters. */
    fun setMaxLength(length: Int) {
        maxLength = length
    }

    fun getTextHeight(): Float = textPaint.fontSpacing

    fun getTextBounds(text: String, out: Rect) {
        val t = shorten(text)
        textPaint.getTextBounds(t, 0, t.length, out)
    }

    /** Draws [text] centred on [x] with its baseline at [y]. */
    fun drawText(canvas: Canvas, text: String, x: Float, y: Float) {
        val t = shorten(text)
        getTextBounds(t, bounds)
        box.set(x - bounds.width() / 2f - padding, y + bounds.top - padding, x + bounds.width() / 2f + padding, y + bounds.bottom + padding)
        canvas.drawRect(box, backgroundPaint)
        canvas.drawText(t, x, y, textPaint)
    }

    private fun shorten(text: String) = StringUtils.abbreviate(text, maxLength)
}
