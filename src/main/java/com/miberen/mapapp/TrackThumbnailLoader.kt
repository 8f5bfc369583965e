package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.ImageView
import android.util.LruCache
import app.routedb.TrackManager
import geo.BoundingBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Small pictures of the tracks' shapes for the track list: drawn in the background on first
 * request, then kept; [onLoaded] (refresh, list position) is told when one is ready.
 */
class TrackThumbnailLoader(ctx: Context, private val onLoaded: (Boolean, Int) -> Unit) {
    private val size = (48 * ctx.resources.displayMetrics.density).toInt()
    private val cache = LruCache<Long, Bitmap>(64)
    private val pending = HashSet<Long>()

    /**
     * The picture of track [id]; null while it is drawn (then [onLoaded] is called with [position]).
     */
    fun loadThumbnail(ctx: Context, id: Long, imageView: ImageView, position: Int): Bitmap? {
        cache.get(id)?.let { return it }
        if (pending.add(id)) CoroutineScope(Dispatchers.Main).launch {
            val bmp = withContext(Dispatchers.IO) { draw(TrackManager.get(ctx).getTrackPoints(id)) }
            pending.remove(id)
            bmp?.let { cache.put(id, it) }
            onLoaded(bmp != null, position)
        }
        return null
    }

    private fun draw(points: List<geo.GeoPoint2>): Bitmap? {
        if (points.size < 2) return null
        val box = BoundingBox.fromPoints(points)
        val span = maxOf(box.north - box.south, box.east - box.west).takeIf { it > 0 } ?: return null
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED; strokeWidth = 2f }
        val scale = (size - 4) / span
        val xy = FloatArray(points.size * 2)
        points.forEachIndexed { i, p ->
            xy[2 * i] = (2 + (p.longitude - box.west) * scale).toFloat()
            xy[2 * i + 1] = (2 + (box.north - p.latitude) * scale).toFloat()
        }
        val canvas = Canvas(bmp)
        for (i in 0 until points.size - 1) canvas.drawLine(xy[2 * i], xy[2 * i + 1], xy[2 * i + 2], xy[2 * i + 3], paint)
        return bmp
    }
}
