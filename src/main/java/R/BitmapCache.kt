package R

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

class BitmapCache(size: Int) : LruCache<String, Bitmap>(size) {

    companion object CacheSizing {

        /**
         * Computes a cache size of 3 times the screen resolution (the size of one bitmap is width * height * 4).
         */
        private fun computeSize(ctx: Context): Int {
            val metrics = ctx.resources.displayMetrics
            // Budget is three screen-sized ARGB bitmaps at 4 bytes per pixel, e.g. 1080 x 1920
            // gives 1080 * 1920 * 3 * 4 = 24,883,200 bytes.
            return metrics.widthPixels * metrics.heightPixels * 3 * 4
        }
    }

    /**
     * Creates an instance with a cache size of 3 times the size of a screen-sized bitmap.
     */
    constructor(ctx: Context) : this(computeSize(ctx))

    // The cache size is given in bytes, so entries are measured in bytes as well.
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount

    fun getBitmap(url: String): Bitmap? {
        return this[url]
    }
}
