package feature

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.MapView
import geo.BoundingBox
import geo.GeoPoint2
import geo.ScreenPoint
import style.MarkerStyle

/**
 * Draws the feature onto the [mapView]'s canvas [c] in its style, unless it lies outside the
 * visible [box]; [path] is reused for the outline. Remembers the covered screen area for
 * [Feature.hitTest].
 */
fun Feature.drawFeature(c: Canvas, mapView: MapView, box: BoundingBox, path: Path) {
    if (this is MultiPolygon) {
        screenBounds.setEmpty()
        polygons().forEach {
            it.isSelected = isSelected
            it.drawFeature(c, mapView, box, path)
            screenBounds.union(it.screenBounds)
        }
        return
    }
    screenBounds.setEmpty()
    val bb = boundingBox()
    val outsideLon = if (box.west > box.east) bb.west > box.east && bb.east < box.west else bb.west > box.east || bb.east < box.west
    if (box.isValid() && (bb.south > box.north || bb.north < box.south || outsideLon)) return
    path.rewind()
    when (this) {
        is Point -> {
            addToPath(mapView, coordinates(), path, false)
            val r = density * when (size) {
                MarkerStyle.Size.Small -> 4f
                MarkerStyle.Size.Medium -> 6f
                MarkerStyle.Size.Large -> 9f
            }
            val x = screenBounds.centerX()
            val y = screenBounds.centerY()
            screenBounds.inset(-r, -r)
            c.drawCircle(x, y, r, fillPaint(color, 1f))
            c.drawCircle(x, y, r, strokePaint().apply { color = if (isSelected) Color.YELLOW else Color.WHITE })
        }
        is LineString -> {
            addToPath(mapView, points(), path, false)
            c.drawPath(path, strokePaint())
        }
        is Polygon -> {
            path.fillType = Path.FillType.EVEN_ODD
            rings().forEach { addToPath(mapView, it, path, closed) }
            c.drawPath(path, fillPaint(fillColor, fillOpacity))
            c.drawPath(path, strokePaint())
        }
        else -> {}
    }
}

private val paint = Paint()
private val screenPoint = ScreenPoint()

/** Adds the projected points to [path] and widens the feature's screen bounds by them. */
private fun Feature.addToPath(mapView: MapView, points: List<GeoPoint2>, path: Path, close: Boolean) {
    var first = screenBounds.isEmpty
    var started = false
    points.forEachIndexed { i, p ->
        val sp = mapView.projectPoint(p.latitude, p.longitude, screenPoint, true) ?: return@forEachIndexed
        if (!started) path.moveTo(sp.x, sp.y) else path.lineTo(sp.x, sp.y)
        started = true
        if (first) screenBounds.set(sp.x, sp.y, sp.x, sp.y) else screenBounds.union(sp.x, sp.y)
        first = false
    }
    if (close) path.close()
}

/** The outline paint; selected features get a line twice as wide. */
private fun Feature.strokePaint(): Paint = paint.apply {
    reset()
    isAntiAlias = true
    style = Paint.Style.STROKE
    color = strokeColor
    alpha = (strokeOpacity * 255).toInt().coerceIn(0, 255)
    strokeWidth = this@strokePaint.strokeWidth * density * if (isSelected) 2f else 1f
}

private fun fillPaint(fill: Int, opacity: Float): Paint = paint.apply {
    reset()
    isAntiAlias = true
    style = Paint.Style.FILL
    color = fill
    alpha = (opacity * 255).toInt().coerceIn(0, 255)
}
