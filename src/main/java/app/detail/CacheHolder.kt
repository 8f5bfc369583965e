package app.detail

import android.content.Context

import com.miberen.mapapp.ManagerFactory

import app.routedb.ShapeStore

import app.feature.FeatureCollection

/**
 * Holder for a [FeatureCollection], created through its [ManagerFactory] companion object.
 */
class CacheHolder private constructor(context: Context) {

    private val locator: ShapeStore = ShapeStore.get(context)

    private val items = ArrayList<Any>()

    private var manager: FeatureCollection? = null

    val mgr: FeatureCollection?
        get() = manager

    /**
     * The constructor is private, so instances come only through this companion factory.
     */
    companion object : ManagerFactory<CacheHolder>(::CacheHolder)
}
