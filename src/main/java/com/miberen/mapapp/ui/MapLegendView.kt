package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A legend swatch: a line in the colour and width an item is drawn with on the map.
 */
class MapLegendView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    enum class Type { LINE }

    var type = Type.LINE

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 4 * ctx.resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }

    fun setLineColor(color: Int) {
        paint.color = color
    }

    fun getLineColor(): Int = paint.color

    fun setLineWidth(width: Float) {
        paint.strokeWidth = width
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        canvas.drawLine(paint.strokeWidth, y, width - paint.strokeWidth, y, paint)
    }
}
