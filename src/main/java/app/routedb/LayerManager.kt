package app.routedb

import android.content.Context
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.TiledMapLayer

/**
 * The app's layers; [EventType] describes one of them.
 */
class LayerManager {

    /**
     * A layer as the layer lists show it.
     */
    class EventType

    /** The base layer that [lookup] names, or null. */
    fun findLayer(ctx: Context, lookup: LayerLookup): TiledMapLayer? {
        val specifics = AppContext.getMapAppSpecifics(ctx)
        return when (lookup) {
            is LayerLookup.ById -> if (lookup.id < 0) null
            else specifics.layerClasses.asSequence().map { specifics.instantiateLayer(it) }.firstOrNull { it.id == lookup.id }
        }
    }

    companion object {
        private val instance = LayerManager()

        fun getInstance(ctx: Context): LayerManager = instance
    }
}

/**
 * How a layer is looked up.
 */
sealed class LayerLookup {
    class ById(val id: Long) : LayerLookup()
}
