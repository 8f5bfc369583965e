package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import cache.LayerCache
import callbacks.ResultCallback
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import layers.OverlaySet
import com.miberen.mapapp.Options
import model.ListItem
import registry.LayerProvider
import registry.LayerRegistry
import style.LayerStyle
import R.AppLog as Logger

/**
 * All information you can use to configure an app for a tile provider.
 */
abstract class MapAppSpecifics {

    /**
     * Base info what this tile layer provider is all about.
     */
    open val info: Info?
        get() = null

    /**
     * Return the ConsentChecker instance to be used.
     */
    abstract fun getConsentChecker(ctx: Context): ConsentChecker

    /**
     * The URI of the app's store listing.
     */
    abstract val marketUri: Uri

    /**
     * The map initializer of the app; it is created on the first call and kept until
     * [releaseResources].
     */
    open fun createTileCache(app: Application): MapInitializer =
        tileCache ?: synchronized(this) { tileCache ?: MapInitializer(app).also { tileCache = it } }

    open fun createProviders(app: Application): Array<TileSourceInfo> = emptyArray()

    abstract fun getAppComponent(application: Application): AppComponent

    abstract fun getLayerDefs(): List<*>

    /**
     * The array of classes which extend [TiledMapLayer] and represent base layers.
     */
    abstract val layerClasses: Array<out Class<*>>

    /**
     * The array of classes which extend [TiledMapLayer] and represent overlays.
     */
    abstract val overlayClasses: Array<out Class<*>>?

    open val overlays = OverlaySet()

    /**
     * Find and return the class by the given name.
     * Might return null in case a class could not be found by that name!
     */
    abstract fun getTileCacheInfoClass(key: String): Class<*>?

    /**
     * Optional info to be returned for a base layer.
     */
    open fun getSubLayers(app: Application): Array<SubLayer>? {
        return null
    }

    open val shortName: String? = null

    open fun getZoomLevels(): Array<Int?> = Array(maxZoom + 1) { it }

    abstract val maxZoom: Int

    abstract val srids: Array<Int>

    abstract val defaultSrids: Array<Int>

    /**
     * Default number threads to be used at run time.
     */
    open val threadCount: Int
        get() {
            return 2
        }

    open fun isEnabled(ctx: Context): Boolean {
        return false
    }

    open val startActivityClass: Class<*>
        /**
         * The start activity of the app.
         */
        get() = MapAppStartActivity2::class.java

    /**
     * The map activity class.
     */
    abstract val mapActivityClass: Class<*>

    /**
     * The activity class to use for tracks list.
     */
    open fun getTrackListActivityClass(ctx: Context): Class<*> {
        return TrackListActivity::class.java
    }

    /**
     * The activity class to use for routes list.
     */
    open fun getRouteListActivityClass(ctx: Context): Class<*> {
        return RouteListActivity::class.java
    }

    /**
     * The activity class to use for waypoints list.
     */
    open fun getWaypointListActivityClass(ctx: Context): Class<*> {
        return WaypointListActivity::class.java
    }

    /**
     * An optional return of the Descriptor if known.
     */
    open val descriptor: Descriptor?
        get() = null

    /**
     * Layer DB version.
     */
    open val dbVersion: Int = 1

    open fun getPreferenceItems(ctx: Context): List<ListItem>? {
        return null
    }

    open val settingsClass: Class<*>?
        get() = settingsClassInternal

    open val layerStyle: LayerStyle?
        get() = null

    open fun getOptions(): Options? {
        return null
    }

    /**
     * Optional extension menu item for the given activity.
     */
    open fun getExtensionMenu(activity: Activity): ListItem? {
        return null
    }

    open fun getHiddenItems(ctx: Context): List<ListItem>? {
        return null
    }

    open fun getExtraItems(ctx: Context): List<*>? {
        return null
    }

    open fun onConsentChecked(act: Activity, consentCheckResult: ConsentChecker.Result) {
    }

    /**
     * Scale factor for the tiles, 1 keeps the default size.
     */
    open val tileScale: Double
        get() = 1.0

    /**
     * getCacheInfoClassNames() hands out this list instance itself.
     */
    private val cacheInfoClassNames: ArrayList<String> = arrayListOf(
            AtlTileCacheInfo.OCMTCInfo::class.java.name,
            AtlTileCacheInfo.OutdoorsTCInfo::class.java.name,
            AtlTileCacheInfo.DefaultTileCacheInfo::class.java.name,
    )

    var layerId: String? = null

    /**
     * App specific settings class.
     */
    private var settingsClassInternal: Class<*>? = null

    private var tileCache: MapInitializer? = null

    /**
     * Releases the cached handle, store and tile cache.
     */
    open fun releaseResources() {
        // The handle is closed before the field is cleared, so the next getCacheHandle() call
        // builds a new one.
        if (cachedHandle != null) {
            cachedHandle!!.close()
            cachedHandle = null
        }
        if (cachedStore != null) {
            cachedStore = null
        }
        tileCache?.release()
        tileCache = null
    }

    /**
     * The provider instance to be used.
     */
    open fun getProvider(ctx: Context): LayerProvider {
        return LayerRegistry.getInstance(ctx) as LayerProvider
    }

    open fun applyDisplayOptions(activity: Activity, callback: ResultCallback) = callback.onResult(false)

    /**
     * Cache handle will be closed with a call to release resources.
     */
    private var cachedHandle: LayerCache? = null

    /**
     * The handle is created on the first call and reused until releaseResources() clears it; only
     * creation is synchronized on this provider, the fast path reads the field without locking.
     */
    fun getCacheHandle(ctx: Context): LayerCache {
        cachedHandle?.let { return it }
        return synchronized(this) {
            cachedHandle ?: createCacheHandle(ctx).also { cachedHandle = it }
        }
    }

    protected open fun createCacheHandle(ctx: Context): LayerCache {
        return LayerCache.createDefault()
    }

    private var cachedStore: ProjectionRegistry? = null

    /**
     * Same pattern as getCacheHandle(): the store is created once and reused until
     * releaseResources() drops it.
     */
    fun getCacheStore(ctx: Context): ProjectionRegistry {
        cachedStore?.let { return it }
        return synchronized(this) {
            cachedStore ?: createCacheStore(ctx).also { cachedStore = it }
        }
    }

    protected open fun createCacheStore(ctx: Context): ProjectionRegistry {
        return ProjectionRegistry.createDefault()
    }

    /**
     * Class names of the tile cache info classes.
     */
    fun getCacheInfoClassNames(): List<String> {
        return cacheInfoClassNames
    }

    open fun isUserDefinable(): Boolean = false

    open val extraLayers: List<Int?> = emptyList()

    /**
     * Populate base and overlay layer into the database.
     */
    fun populateLayers(ctx: Context, dBase: SQLiteDatabase) {
        // Base layers, overlays and the layers_meta row go into one transaction; any exception is
        // logged and the transaction ends without success, so none of these rows are committed.
        try {
            val baseClasses: Array<out Class<*>> = this.layerClasses
            val values = ContentValues()
            dBase.beginTransaction()
            // The same row object is reused for every base layer, so a key set for one layer stays
            // for the next unless putLayerValues() overwrites or removes it.
            for (clazz in baseClasses) {
                val tcLayer = instantiateLayer(clazz)
                putLayerValues(ctx, tcLayer, values)
                values.put("overlay", 0)
                dBase.insert("layers", "_id", values)
            }
            val ocs = this.overlayClasses
            if (ocs != null) {
                // Overlays get their own row object so no base-layer values carry over into them.
                val values2 = ContentValues()
                for (cls in ocs) {
                    val layer = instantiateLayer(cls)
                    putLayerValues(ctx, layer, values2)
                    values2.put("overlay", 1)
                    dBase.insert("layers", "_id", values2)
                }
            }
            // The meta row records which dbVersion the layers table was filled for and when.
            val values2 = ContentValues()
            values2.put("version", dbVersion)
            values2.put("time", System.currentTimeMillis())
            dBase.insert("layers_meta", "_id", values2)
            dBase.setTransactionSuccessful()
        } catch (e: Exception) {
            Logger.logError(e)
        } finally {
            dBase.endTransaction()
        }
    }

    /**
     * Instantiate and return layer of the given class.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun instantiateLayer(tcClass: Class<*>): TiledMapLayer {
        // Needs a no-argument constructor the caller can access; a class that is not a
        // TiledMapLayer fails the cast with ClassCastException.
        return tcClass.newInstance() as TiledMapLayer
    }

    private fun putLayerValues(ctx: Context, layer: TiledMapLayer, row: ContentValues) {
        val ctx = ctx.applicationContext
        row.put("label", layer.getLabel(ctx))
        val attributionName = layer.getDescription(ctx)
        // A null or blank attribution removes "desc" so the reused row does not keep the previous
        // layer's description.
        if (attributionName == null || attributionName.isBlank()) row.remove("desc") else row.put("desc", attributionName)
        row.put("class", layer.javaClass.name)
        row.put("user_defined", 0)
        row.put("cache_intern", if (layer.isUncacheable) 1 else 0)
        row.put("bulkdownload", if (layer.isCacheable) 1 else 0)
        row.put("min_zoom", layer.minZoomLevel)
        row.put("max_zoom", layer.maxZoomLevel)
        row.put("crs", layer.srid)
        row.put("uuid", layer.getAttributionText())
        // Opacity is only written for overlays; base-layer rows leave it unset.
        if (layer.isOverlay) row.put("opacity", layer.opacity)
    }

    fun upgradeLayers(
            ctx: Context, db: SQLiteDatabase, oldVersion: Int,
            newVersion: Int,
    ) {
        val dbVersion = this.dbVersion
        // Runs only when the upgrade crosses dbVersion, e.g. dbVersion 4 with old 3 and new 5
        // runs, while old 4 is skipped.
        if (oldVersion < dbVersion && newVersion >= dbVersion) {
            try {
                // Hidden classes are read before the delete so the hidden flag can be put back on
                // the rebuilt rows.
                val hidden = queryHiddenLayerClasses(db)
                db.beginTransaction()
                // Rows with user_defined = 1 survive; every other layer is deleted and rebuilt.
                db.delete("layers", "user_defined !=?", arrayOf("1"))
                // populateLayers() opens a nested transaction; on Android, if it ends without
                // success the outer one rolls back too, undoing the delete.
                populateLayers(ctx, db)
                if (hidden.isNotEmpty()) {
                    // A failure while restoring hidden flags is only logged; the rebuilt layers
                    // are still committed.
                    try {
                        val cv = ContentValues()
                        cv.put("hidden", 1)
                        val iter: MutableIterator<String> = hidden.iterator()
                        while (iter.hasNext()) {
                            db.update(
                                    "layers", cv,
                                    "class=?",
                                    arrayOf(iter.next()),
                            )
                        }
                    } catch (e: Exception) {
                        Logger.logError(e)
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Class names of hidden, non-user-defined layers; empty when the cursor is null or nothing
     * matches.
     */
    private fun queryHiddenLayerClasses(db: SQLiteDatabase): ArrayList<String> {
        val c = db.query(
                "layers", arrayOf(
                "_id",
                "class",
                "hidden",
                "user_defined"
        ),
                "user_defined !=? AND hidden ==?", arrayOf("1", "1"), null, null, null
        )
        val result: ArrayList<String> = ArrayList()
        c?.use {
            while (c.moveToNext()) {
                result.add(c.getString(c.getColumnIndex("class")))
            }
        }
        return result
    }

    abstract class Info

    abstract class Descriptor

    companion object
}
