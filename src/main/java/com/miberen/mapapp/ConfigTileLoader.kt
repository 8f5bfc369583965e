package com.miberen.mapapp

import R.AppLog
import android.content.Context
import java.util.ConcurrentModificationException
import java.util.LinkedHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor

/**
 * Tile loader that runs one retrieve task per tile on a thread pool.
 *
 * @param ctx the context providing the package name.
 * @param config the [DefaultMapTileProvider.Config] providing the cache roots and the callback.
 * @param memCache the memory cache for loaded bitmaps.
 * @param poolSize the size passed to the thread pool factory.
 */
class ConfigTileLoader(
    ctx: Context,
    private val config : DefaultMapTileProvider.Config,
    private val memCache: ResultCache,
    poolSize: Int
) : TileCacheBase(config.appCacheRoot, config.sdCardCacheRoot) {

    /**
     * The size passed to the thread pool factory; a new size restarts the pool, dropping the
     * pending tiles.
     */
    var poolSize = poolSize
        set(value) {
            field = value
            cancelAll(true)
        }

    /**
     * Maps each tile's cache key to its queued task, so a tile has at most one pending retrieve.
     */
    private val pending = LinkedHashMap<String, CancellableFutureTask>()
    private var executor: ThreadPoolExecutor? = createExecutor()
    /**
     * True only while cancelAll runs; load then queues nothing.
     */
    private var stopped = false
    private val packageName = ctx.packageName
    var isPaused = false

    init {
        // Sets the process-wide JVM property, so HTTP keep-alive is off for every connection
        // opened afterwards.
        System.setProperty("http.keepAlive", "false")
    }

    private fun createExecutor(): ThreadPoolExecutor {
        return ExecutorFactory.instance.createThreadPool(4, poolSize, 8L)
    }

    @Suppress("unused")
    fun getPending(): Collection<CancellableFutureTask> {
        return pending.values
    }

    fun getPendingCount(): Int {
        return pending.size
    }

    /**
     * Clears the memory cache and reports a failed load to the callback.
     *
     * @param tile the tile data.
     */
    fun onLoadFailed(tile: Tile) {
        // Clears the whole memory cache, not just this tile's entry, before reporting the failure.
        memCache.clear()
        config.tileLoadCallback.onTileEvent(TileCallback.LoadEvent.LoadFail, tile)
    }

    /**
     * Puts the bitmap into the memory cache under the tile's cache key.
     *
     * @param tile the tile to be cached.
     * @param bmp the data to be cached.
     */
    override fun cacheBitmap(tile: Tile, bmp: BitmapTileData) {
        memCache.put(tile.cacheKey, bmp)
    }

    /**
     * Removes the tile from the pending tiles.
     *
     * @param tile the tile identifier.
     */
    fun removePending(tile: Tile) {
            synchronized(pending) {
                pending.remove(tile.cacheKey)
            }
    }

    /**
     * Queues a retrieve task for the tile, unless [cancelAll] is running or the tile is already pending.
     *
     * @param tile the tile data.
     * @param callback the callback to inform about the tile loading result.
     */
    fun load(tile: Tile, callback: TileCallback) {
        if (stopped) return
        if (pending.containsKey(tile.cacheKey)) return

        try {
            // Every tile is queued, with or without a URL; the task gets only this loader and the
            // tile, not callback.
            val cft = CancellableFutureTask(TileRetrieveTask(this, tile))
            synchronized(pending) {
                (executor ?: return).submit(cft)
                // Recorded only after submit returns, so a rejected task stays out of pending and can
                // be retried. The lock keeps a fast task from removing its entry before it is
                // recorded.
                pending[tile.cacheKey] = cft
            }
        } catch (re: RejectedExecutionException) {
            AppLog.logErrorTagged(re)
        }
    }

    /**
     * Sends a `LoadEvent`-Message to the callback of the config.
     *
     * @param msg the event.
     * @param tile the tile data.
     */
    fun notifyCallback(msg: TileCallback.LoadEvent, tile: Tile) {
        config.tileLoadCallback.onTileEvent(msg, tile)
    }

    /**
     * Builds a new thread pool after [shutdown].
     */
    @Synchronized
    fun start() {
        if (executor == null) executor = createExecutor()
    }

    /**
     * Cancels the pending retrieves of the tile at x, y, z, of any layer.
     */
    fun cancelTiles(tileX: Long, tileY: Long, zoom: Int) {
        synchronized(pending) {
            val it = pending.values.iterator()
            while (it.hasNext()) {
                val cft = it.next()
                val t = cft.mtRunnable.tile
                if (t.tileX == tileX && t.tileY == tileY && t.zoom == zoom) {
                    cft.cancel(false)
                    executor?.remove(cft)
                    it.remove()
                }
            }
        }
    }

    /**
     * Shuts the thread pool down.
     */
    fun shutdown() {
        executor?.apply {
            shutdownNow()
            purge()
            executor = null
        }
    }

    /**
     * Call to cancel all current threads requested to download a tile.
     * @param restart if set to true executor service will be restarted.
     */
    fun cancelAll(restart: Boolean) {
        if (executor == null) return

        try {
            // Held for the whole cancel so no new task is queued while pending is iterated.
            stopped = true
            synchronized(pending) {
                try {
                    for (cft in pending.values) {
                        // cancel(false) lets a running task finish; remove only takes a queued task
                        // off.
                        cft.cancel(false)
                        executor?.remove(cft)
                    }
                } catch (cme: ConcurrentModificationException) {
                    AppLog.logErrorTagged(cme)
                }
                pending.clear()
            }
            executor?.purge()

            if (restart) {
                // The previous executor is replaced without shutdownNow, so its running tasks may
                // still finish.
                executor?.shutdown()
                executor = createExecutor()
            }
        } finally {
            // Reset in finally so loading resumes even if cancelling throws.
            stopped = false
        }
    }

    companion object {
    }
}
