package app.listeners

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.MapView

/**
 * Gives a rendered map its context: a north arrow in the top-left corner, turned by the map's
 * rotation. Drawn on map bitmaps of a rotated map.
 */
class ContextOverlay(ctx: Context) : MapOverlay() {

    private val size = 24f * ctx.resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFCC0000.toInt() }

    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val arrow = Path().apply {
            moveTo(0f, -size / 2)
            lineTo(size / 4, size / 2)
            lineTo(-size / 4, size / 2)
            close()
        }
        canvas.save()
        canvas.translate(size, size)
        canvas.rotate(mapView.mapRotation)
        canvas.drawPath(arrow, paint)
        canvas.restore()
    }
}
