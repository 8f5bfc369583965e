package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.routedb.PlaceDatabase
import com.miberen.mapapp.ThumbnailStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Waypoint
import util.ThumbnailDecoder
import java.io.File

/**
 * The thumbnails of the first photo of waypoints: made in the background and handed to the
 * [ThumbnailListener], then kept.
 */
class ThumbnailCache(ctx: Context, private val listener: ThumbnailListener) {

    interface ThumbnailListener {
        fun onThumbnailReady(itemId: Long, bmp: Bitmap)
    }

    private val appContext = ctx.applicationContext
    private val thumbs = HashMap<Long, Bitmap>()

    /**
     * Shows the kept thumbnail of [wp] in [view]; without one, starts making it when the waypoint
     * has a photo.
     *
     * @return true when a thumbnail was shown.
     */
    fun bindThumbnail(wp: Waypoint, view: ImageView): Boolean {
        thumbs[wp.id]?.let {
            view.setImageBitmap(it)
            return true
        }
        val photo = PlaceDatabase.get(appContext).getPhotos(wp.id).firstOrNull() ?: return false
        CoroutineScope(Dispatchers.Main).launch {
            val bmp = withContext(Dispatchers.IO) {
                ThumbnailDecoder.decode(appContext, File(photo.path), "thumb_wp_", ThumbnailStorage.forContext(appContext))
            } ?: return@launch
            thumbs[wp.id] = bmp
            listener.onThumbnailReady(wp.id, bmp)
        }
        return false
    }

    fun clearCache() = thumbs.clear()
}
