package util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.miberen.mapapp.ThumbnailStorage
import java.io.File

/**
 * Makes the small pictures of photo files, kept in a [ThumbnailStorage].
 */
object ThumbnailDecoder {

    /** The longer side of a thumbnail in pixels. */
    private const val SIZE = 96

    /**
     * The thumbnail of [file]: the one stored under [prefix] for its path when it is newer than
     * the file, else decoded anew and stored; null when the file can't be decoded.
     */
    @Suppress("UNUSED_PARAMETER")
    fun decode(ctx: Context, file: File, prefix: String, storage: ThumbnailStorage): Bitmap? {
        val stored = storage.fileFor("$prefix${file.path.hashCode().toUInt()}.png")
        if (stored.exists() && stored.lastModified() >= file.lastModified()) BitmapFactory.decodeFile(stored.path)?.let { return it }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val longer = maxOf(bounds.outWidth, bounds.outHeight)
        if (longer <= 0) return null
        var sample = 1
        while (longer / (sample * 2) >= SIZE) sample *= 2
        val full = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scale = SIZE.toFloat() / maxOf(full.width, full.height)
        val thumb = if (scale < 1f) Bitmap.createScaledBitmap(full, (full.width * scale).toInt().coerceAtLeast(1), (full.height * scale).toInt().coerceAtLeast(1), true) else full
        stored.outputStream().use { thumb.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return thumb
    }
}
