package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cache.CacheSpecEntry
import app.featureinfo.FeatureInfoRequest
import projection.Projection
import com.miberen.mapapp.BaseMapActivity.LayerInfo
import util.TileCache
import java.io.File

/**
 * Base class of a map layer built from tiles.
 */
open class TiledMapLayer {
    // by default we're using the cache-Directory on the File-System
    open val tileSources: List<CacheType> = listOf(CacheType.FileSystem)

    open val cacheType = CacheType.FileSystem

    val providerMode = ProviderMode.MapTileProviderProbed

    var retryPolicy = RetryPolicy.Endless

    var retrieveMode = RetrieveMode.None

    var id = -1L

    var rasterTileSize = 256

    var layerType = LayerRole.BaseLayer

    var opacity = 100.0f

    /**
     * Only this class assigns it, through init; subclasses can read it but not change it.
     */
    protected var labelText: String = ""
        private set

    protected var labelResId = -1
        private set

    open var isLoadOnDemand = true

    open val maxCacheBytes: Int = DEFAULT_MAX_CACHE_BYTES

    open var isPreload = false

    protected val extraInfo: String? = null

    private var attribution: String? = null

    open val database: SQLiteDatabase? = null

    open val isLookingUpSource: Boolean
        get() = lookingUpSource

    protected var lookingUpSource = false

    open var baseUrl: String? = null

    open var imageFileExt: String? = null
        protected set

    open var minZoomLevel = 0

    open var maxZoomLevel = 0

    var zoomOffsetValue = 0
        protected set

    open val layerId: String? = null

    var linkedLayer: TiledMapLayer? = null

    var isOverlayFlag = false
        protected set

    var isHidden = false
        protected set

    var projection: Projection? = null
        protected set

    val isCacheEnabled = false

    protected var isUnavailable = false

    var cacheDir: String? = null
        protected set

    /**
     * @return `true` if this tile layer's results will be cached
     */
    var isCacheable = false
        protected set

    /**
     * @return `true` if this is a overlay-Layer
     */
    var isOverlay = false

    protected constructor(
        baseUrl: String?,
        labelResId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        tileSize: Int = 256,
        cacheable: Boolean = true,
        isTiledOverlay: Boolean = false,
    ) {
        this.baseUrl = baseUrl
        this.labelResId = labelResId
        // The trailing slash lets getTileKey and buildCachePath append the zoom level directly;
        // "osm" gives tile keys like "osm/12/2200/1343".
        cacheDir = "$localCacheName/"
        this.maxZoomLevel = maxZoomLevel
        imageFileExt = imgFileExt
        rasterTileSize = tileSize
        isCacheable = cacheable
        isOverlay = isTiledOverlay
    }

    protected constructor() {
        // A layer built this way reports isAvailable false until init runs.
        isUnavailable = true
    }

    val isAvailable: Boolean
        get() = !isUnavailable

    /**
     * Derived from isCacheable unless a subclass overrides it.
     */
    open val isUncacheable: Boolean
        get() = !isCacheable

    /**
     * EPSG code of the layer's projection, 3857 if no projection is set.
     */
    val srid: Int
        get() = projection?.getSrid() ?: 3857

    open val tileCache: TileCache?
        get() = null

    open val featureInfoRequest: FeatureInfoRequest?
        get() = null

    open fun setAttribution(attribution: String?) {
        this.attribution = attribution
    }

    open fun getAttributionText(): String? = attribution

    /**
     * Pixel offset of the tile grid at [zoom], for layers whose grid does not start at the
     * projection's corner.
     */
    open fun getTileOffsetX(zoom: Int): Int = 0

    open fun getTileOffsetY(zoom: Int): Int = 0

    open fun getZoomMinimum(zoom: Int): Int {
        return 0
    }

    open fun getZoomMaximum(zoom: Int): Int {
        return 0
    }

    /**
     * Returns the label from the label resource if one is set, else the label text.
     */
    open fun getLabel(ctx: Context): String {
        // -1 means no label resource; a resource label takes precedence over labelText.
        if (labelResId != -1) {
            return ctx.getString(labelResId)
        }
        return labelText
    }

    open fun getCacheSpec(ctx: Context): CacheSpec? {
        return null
    }

    open fun getCacheSpecs(ctx: Context): List<CacheSpecEntry>? {
        val cacheSpec = getCacheSpec(ctx)
        if (cacheSpec != null) {
            // Returns a one-element list when a spec exists and null otherwise, never an empty
            // list.
            return listOf(CacheSpecEntry(cacheSpec))
        }
        return null
    }

    open fun getLayerInfo(ctx: Context): LayerInfo? {
        return null
    }

    open fun getDescription(ctx: Context): String? {
        return null
    }

    /**
     * What the layer says about itself: credits, links and service information
     * ([MapLayerList] items), shown by [MapLayerList.show].
     */
    open fun getTileSources(ctx: Context): List<*>? = null

    open fun init(ctx: Context, initConfig: InitConfig, errorReport: ErrorReport?) {
        baseUrl = initConfig.baseUrl
        labelText = initConfig.label
        // Keeps the same trailing-slash rule as the constructor; a layer without a cache name (an
        // MBTiles file's) is keyed by its base URL, so two such layers don't share tiles.
        cacheDir = (initConfig.localCacheName?.ifEmpty { null } ?: initConfig.baseUrl) + "/"
        minZoomLevel = initConfig.minZoom
        maxZoomLevel = initConfig.maxZoom
        imageFileExt = initConfig.imgFileExt
        rasterTileSize = initConfig.tileSize
        isCacheable = initConfig.cacheable
        isOverlay = initConfig.tiledOverlay
        // Clears the flag set by the no-argument constructor, so only an initialised layer counts
        // as available.
        isUnavailable = false
    }

    open fun canImportFile(ctx: Context, f: File): Boolean {
        return false
    }

    open fun requestTiles(ctx: Context, callback: ErrorListener): Boolean {
        return false
    }

    /**
     * Create the task which loads the given tile.
     *
     * @param tile The [Tile] to get the task for.
     * @return [TileTask]
     */
    open fun createTileRequest(tile: Tile): TileTask {
        return TileLoadTask(tile)
    }

    open fun release() {
    }

    open fun createView(
        ctx: Context,
        container: ViewGroup?,
        inflater: LayoutInflater
    ): View? {
        return null
    }

    /**
     * Get the url to retrieve a tile for a given tile-X, -Y and zoom-level.
     *
     * @param tx The tile-X to get the tile for.
     * @param ty The tile-Y to get the tile for.
     * @param zoomLevel The zoom-level to get the tile for.
     * @return The URL to get the tile from.
     */
    open fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        // No separator is added after baseUrl, so it must end with one; zoom 3, x 4, y 2 appends
        // "3/4/2".
        return baseUrl.toString() + zoomLevel + "/" + tx + "/" + ty
    }

    open fun getTileKey(tileX: Long, tileY: Long, zoomLevel: Int): String {
        return cacheDir + zoomLevel + "/" + tileX + "/" + tileY
    }

    private fun buildCachePath(tileX: Long, tileY: Long, zoomLevel: Int): StringBuilder {
        val sb = StringBuilder("tilecache/")
        sb.append(cacheDir)
        // With cacheDir "osm/" at zoom 5, x 10, y 12 this gives "tilecache/osm/5/10/12".
        sb.append(zoomLevel.toString() + "/" + tileX + "/" + tileY)
        return sb
    }

    /**
     * The tile's file relative to the tile root, the same path as [getLocalTilePath] of this
     * class; null for layers without tile files.
     */
    open fun getTileFilePath(tileX: Long, tileY: Long, zoomLevel: Int): String? =
        buildCachePath(tileX, tileY, zoomLevel).append(imageFileExt).toString()

    open fun getLocalTilePath(tileX: Long, tileY: Long, zoomLevel: Int): String {
        val builder = buildCachePath(tileX, tileY, zoomLevel)
        // The extension is appended without a separator, so any dot must be part of imageFileExt;
        // ".png" gives "tilecache/osm/5/10/12.png".
        builder.append(imageFileExt)
        return builder.toString()
    }

    override fun toString(): String {
        return labelText
    }

    enum class CacheType {
        FileSystem, MBTile
    }

    enum class ProviderMode {
        MapTileProviderProbed, MapTileProviderExperimental
    }

    enum class RetryPolicy {
        Endless, NoRetry
    }

    enum class RetrieveMode {
        None, TileRetrieve
    }

    enum class LayerRole {
        BaseLayer, Overlay, BaseLayerAndOverlay
    }

    /**
     * Callback for a [TiledMapLayer] instance to report failures
     */
    interface ErrorListener {
        fun onLayerReady(layer: TiledMapLayer?, msg: String?)
        fun onLoadFailedWithCode(layer: TiledMapLayer?, errorCode: ErrorCode?, msg: String?)
        enum class ErrorCode {
            ERR_NO_NETWORK_RETRY, ERR_UNKNOWN, ERR_NO_TILESERVER_URL_USING_FALLBACK
        }
    }

    class CacheSpec(val size: Int, val isRetained: Boolean = false)

    // Contains all parameters for init
    open class InitConfig(
        val baseUrl: String,
        val label: String,
        val localCacheName: String?,
        val imgFileExt: String?,
        val minZoom: Int,
        val maxZoom: Int,
        val tileSize: Int,
        val cacheable: Boolean,
        val tiledOverlay: Boolean
    )

    companion object {
        const val DEFAULT_MAX_CACHE_BYTES = 8192
    }
}
