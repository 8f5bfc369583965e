package cache

import java.io.Closeable

/**
 * Handle of the layer cache ([com.miberen.mapapp.MapAppSpecifics.getCacheHandle]); closed by
 * releaseResources.
 */
class LayerCache private constructor() : Closeable {
    override fun close() {
    }

    companion object {
        fun createDefault() = LayerCache()
    }
}
