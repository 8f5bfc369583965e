/*
 * Builds four stroked paints and a radius once, from resources, and uses them to draw a circular
 * marker. Each marker is a black ring with a coloured ring of the same radius drawn over it. The
 * inner flag selects which colour and width pair is used.
 */
package app.listeners

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import res.ColorResIds
import res.DimenRes

class CirclePaints(ctx: Context) {

    private val colorA: Int
    private val colorB: Int

    private val linePaint: Paint
    private val outlinePaint: Paint

    private val innerPaint: Paint
    private val innerOutlinePaint: Paint

    private val radius: Float

    init {
        colorA = ContextCompat.getColor(ctx, ColorResIds.circleLine)
        colorB = ContextCompat.getColor(ctx, ColorResIds.circleInner)
        linePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = colorA
            strokeWidth = ctx.resources.getDimension(DimenRes.lineWidth)
        }

        outlinePaint = Paint(linePaint).apply {
            color = Color.BLACK
            // The outline is the coloured width plus the outline dimension, so it shows past the
            // coloured ring by half that dimension on each side.
            strokeWidth = linePaint.strokeWidth + ctx.resources.getDimension(DimenRes.outlineWidth)
        }

        innerPaint = Paint(linePaint).apply {
            color = colorB
            strokeWidth = ctx.resources.getDimension(DimenRes.marginSmall)
        }

        // Copying innerPaint keeps anti-aliasing and STROKE style, so only colour and width differ
        // from the inner ring.
        innerOutlinePaint = Paint(innerPaint).apply {
            color = Color.BLACK
            strokeWidth = innerPaint.strokeWidth + ctx.resources.getDimension(DimenRes.outlineWidth)
        }

        radius = ctx.resources.getDimension(DimenRes.markerRadius)
    }

    fun drawMarker(canvas: Canvas, x: Float, y: Float, inner: Boolean) {
        canvas.drawCircle(x, y, radius, if (inner) innerOutlinePaint else outlinePaint)
        canvas.drawCircle(x, y, radius, if (inner) innerPaint else linePaint)
        // The black centre point is sized by the outline stroke width, whichever ring pair was
        // drawn.
        canvas.drawPoint(x, y, outlinePaint)
    }

}
