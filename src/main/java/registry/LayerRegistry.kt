package registry

import android.content.Context
import android.net.Uri

/**
 * The app's [LayerProvider].
 */
class LayerRegistry private constructor() : LayerProvider {
    companion object {
        private val instance by lazy { LayerRegistry() }

        fun getInstance(ctx: Context): LayerRegistry = instance

        /** The kind of map layer file at [uri] by its content; UNKNOWN when it is none (or unreadable). */
        fun detectLayerType(ctx: Context, uri: Uri): LayerType = try {
            val head = ByteArray(16)
            val n = ctx.contentResolver.openInputStream(uri)?.use { it.read(head) } ?: 0
            if (n == 16 && String(head, Charsets.US_ASCII) == "SQLite format 3\u0000") LayerType.MBTILES else LayerType.UNKNOWN
        } catch (e: Exception) {
            LayerType.UNKNOWN
        }
    }

    /** Kinds of map layer files: MBTILES is an SQLite file of tiles. */
    enum class LayerType { UNKNOWN, MBTILES }
}
