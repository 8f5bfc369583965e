package app.detail

import android.content.Context

import com.miberen.mapapp.GeocoderProvider

import app.routedb.ShapeStore

import feature.FeatureCollection

/**
 * Holder for a [FeatureCollection], created through its [GeocoderProvider] companion object.
 */
class CacheHolder private constructor(context: Context) {

    private val locator: ShapeStore = ShapeStore.get(context)

    private val items = ArrayList<Any>()

    private var manager: FeatureCollection? = null
    private var shapeId = -1L

    val mgr: FeatureCollection?
        get() = manager

    /** Makes the stored shape [id] the collection being edited. */
    fun load(ctx: Context, id: Long) {
        manager = locator.loadFeatureCollection(ctx, id)
        shapeId = id
    }

    /** Stores the edited collection (its styles) back into its shape. */
    fun save() {
        manager?.let { locator.updateFeatureCollection(shapeId, it) }
    }

    /**
     * The constructor is private, so instances come only through this companion factory.
     */
    companion object : GeocoderProvider<CacheHolder>(::CacheHolder)
}
