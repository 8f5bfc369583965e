package registry

import android.content.Context

/**
 * The app's [LayerProvider].
 */
class LayerRegistry private constructor() : LayerProvider {
    companion object {
        private val instance by lazy { LayerRegistry() }

        fun getInstance(ctx: Context): LayerRegistry = instance
    }
}
