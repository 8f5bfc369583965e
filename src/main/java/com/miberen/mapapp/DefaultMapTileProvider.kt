/*
 * Serves map tiles from a memory cache and, on a miss, starts a load from the disk cache, an
 * on-device drawing layer, an overlay loader or the network. createRequest is the entry point: it
 * returns a cached bitmap or returns null and hands the tile to a loader with
 * config.tileLoadCallback. The memory cache is shared by the disk cache and both loaders, and the
 * pause, cancel and shutdown calls act on both loaders.
 */
package com.miberen.mapapp

import android.content.Context
import R.AppLog as Logger
import java.io.File

/**
 * The default implementation of the tile provider.
 * It is basically a 'container' for a disk-cache, a network-loader and the logic
 * to get the right tile from cache or download respectively
 *
 * The [config] contains all infos to set up the tile provider with your project config.
 */
class DefaultMapTileProvider(private val config: Config): PendingRequestQueue {

    /**
     * The LRU map inside holds twice config.cacheSize, so 50 gives room for 100 bitmaps.
     */
    private val memoryCache = TileBitmapMemoryCache(config.cacheSize)
    private val diskCache = HttpTileCache(config.ctx, memoryCache, config.sdCardCacheRoot, config.appCacheRoot, config.cacheSize * 2)
    /**
     * Twice the cache size, so 50 gives 100; it goes to the downloader in the slot where the
     * overlay loader gets its pool size.
     */
    private val maxRequests = config.cacheSize * 2
    private val appContext = config.ctx.applicationContext
    private var secondaryProvider: ConfigTileLoader? = null
    private val downloader: ConfigTileLoader = ConfigTileLoader(appContext, config, memoryCache, maxRequests)

    private var enabled: Boolean = false

    /**
     * Preloading layers get 4 workers and others 1. A single loader serves all overlays and is
     * resized in place, so a preload overlay followed by a plain one drops it from 4 to 1.
     */
    private fun getOrCreateSecondary(layer: TiledMapLayer): ConfigTileLoader? {
        val poolSize = if (layer.isPreload) 4 else 1
        if (secondaryProvider == null) {
            secondaryProvider = ConfigTileLoader(appContext, config, memoryCache, poolSize)
        } else if (secondaryProvider!!.poolSize != poolSize) {
            secondaryProvider!!.poolSize = poolSize
        }
        return secondaryProvider
    }

    private fun loadTile(ctx: Context, tile: Tile) {
        try {
            // A tile already on disk is read from there, even for overlays. TileLayerBase tiles
            // always go to the disk cache and other overlays go to the secondary loader. Anything
            // else is downloaded only while isIdle is false and a URL exists; otherwise the
            // request is dropped.
            when {
                diskCache.hasTile(ctx, tile) -> {
                    diskCache.load(tile, config.tileLoadCallback)
                }
                // a map drawn on the device: its task draws the tile into the disk cache first
                tile.layer is TileLayerBase -> diskCache.load(tile, config.tileLoadCallback)
                tile.layer.isOverlay -> {
                    getOrCreateSecondary(tile.layer)!!.load(tile, config.tileLoadCallback)
                }
                else -> {
                    if (!isIdle() && tile.getUrl() != null) {
                        downloader.load(tile, config.tileLoadCallback)
                    }
                }
            }
        } catch (e: Exception) {
            // A failure is logged and swallowed, so createRequest still returns null.
            Logger.logError(e)
        }

    }

    /**
     * Returns the flag written by setPaused; true blocks new downloads in loadTile.
     */
    override fun isIdle(): Boolean {
        return enabled
    }

    override fun cancelRequests(tileX: Long, tileY: Long, zoom: Int) {
        downloader.cancelTiles(tileX, tileY, zoom)
        secondaryProvider?.cancelTiles(tileX, tileY, zoom)
    }

    @Synchronized
    override fun clearPending() {
        memoryCache.clear()
    }

    /**
     * On a memory miss it starts a load and returns null; a later call gets the bitmap only once
     * it is in the memory cache.
     */
    override fun createRequest(ctx: Context, tile: Tile): BitmapTileData? {
        return memoryCache.get(tile.cacheKey) ?: run {
            loadTile(ctx, tile)
            return null
        }
    }

    override fun getCachedTile(tile: Tile): BitmapTileData? = memoryCache.get(tile.cacheKey)

    override fun start() {
        downloader.start()
        secondaryProvider?.start()
    }

    /**
     * Once a secondary loader exists, only its tasks are reported; getPendingRequestsCount makes
     * the same choice.
     */
    override fun getPendingRequests(): Collection<CancellableFutureTask>? {
        return if (secondaryProvider != null) {
            secondaryProvider?.getPending()
        } else {
            downloader.getPending()
        }
    }

    override fun getPendingRequestsCount(): Int {
        return if (secondaryProvider != null) {
            secondaryProvider!!.getPendingCount()
        } else {
            downloader.getPendingCount()
        }
    }

    @Synchronized
    override fun stopPendingRequests(cancel: Boolean) {
        if (secondaryProvider != null) {
            secondaryProvider!!.cancelAll(cancel)
        }
        downloader.cancelAll(cancel)
    }

    /**
     * A repeated value is ignored. Pausing stops pending requests only while no secondary loader
     * exists.
     */
    @Synchronized
    override fun setPaused(paused: Boolean) {
        if (this.enabled == paused) {
            return
        }

        if (paused && secondaryProvider == null) {
            stopPendingRequests()
        }

        this.enabled = paused
    }

    @Synchronized
    override fun shutdown() {
        downloader.shutdown()
        secondaryProvider?.shutdown()
        memoryCache.clear()
    }

    override fun toString(): String {
        return "Default MapTileProvider"
    }

    class Config(
            val ctx: Context,
            val cacheSize: Int,
            val sdCardCacheRoot: File,
            val appCacheRoot: File,
            val tileLoadCallback: TileCallback
    )
}
