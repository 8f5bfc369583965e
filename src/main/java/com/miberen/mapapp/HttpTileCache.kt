package com.miberen.mapapp

import util.SslContextFactory
import R.AppLog
import android.content.Context
import java.io.File
import java.util.ConcurrentModificationException
import java.util.LinkedHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.SSLContext

/**
 * Tile loader that runs one load task per tile on a thread pool.
 *
 * @param ctx the context providing the package name.
 * @param memCache the memory cache for loaded bitmaps.
 * @param sdcardRoot the File with the path to the SD card cache.
 * @param appCacheRoot the File with the path to the in-app cache.
 * @param poolSize the size passed to the thread pool factory.
 */
class HttpTileCache(
    ctx: Context,
    private val memCache: ResultCache,
    sdcardRoot: File,
    appCacheRoot: File,
    private val poolSize: Int
) : TileCacheBase(appCacheRoot, sdcardRoot), FileSystemProvider {

    /**
     * Maps each tile's cache key to its queued task, so a tile has at most one pending load.
     */
    private val pending = LinkedHashMap<String, CancellableFutureTask>()
    private var executor: ThreadPoolExecutor? = createExecutor()
    /**
     * True only while cancelAll runs; load, removePending and notifyCallback then do nothing.
     */
    @Volatile
    private var closed = false
    val packageName = ctx.packageName

    init {
        // Sets the process-wide JVM property, so HTTP keep-alive is off for every connection
        // opened afterwards, not only this cache's.
        System.setProperty("http.keepAlive", "false")
    }

    /**
     * Built on the first getSslContext call, not at construction.
     */
    private val sslContext: Lazy<SSLContext> = lazy { createSslContext() }

    private fun createExecutor(): ThreadPoolExecutor {
        return ExecutorFactory.instance.createThreadPool(4, poolSize, 8L)
    }

    private fun createSslContext(): SSLContext {
        return SslContextFactory.create()
    }

    @Suppress("unused")
    fun getPending(): Collection<CancellableFutureTask> {
        return pending.values
    }

    fun getPendingCount(): Int {
        return pending.size
    }

    fun getSslContext(): SSLContext {
        return sslContext.value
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
     * Removes the tile from the pending tiles, unless [cancelAll] is running.
     *
     * @param tile the tile identifier.
     */
    override fun removePending(tile: Tile) {
        if (closed) return
        synchronized(pending) {
            pending.remove(tile.cacheKey)
        }
    }

    /**
     * Queues a load task for the tile, unless [cancelAll] is running, the tile is already pending
     * or the tile has no URL.
     *
     * @param tile the tile data.
     * @param callback the callback to inform about the tile loading result.
     */
    @Synchronized
    fun load(tile: Tile, callback: TileCallback) {
        if (closed) return

        if (pending.containsKey(tile.cacheKey)) return

        try {
            // A tile without a URL is neither submitted nor recorded as pending.
            tile.getUrl()?.let {
                val cft = CancellableFutureTask(tile.layer.createTileRequest(tile).also { it.load(this, callback) })
                synchronized(pending) {
                    executor?.submit(cft)
                    // Recorded only after submit returns, so a rejected task stays out of pending and
                    // a later load can retry it. The lock keeps a fast task from removing its entry
                    // before it is recorded.
                    pending[tile.cacheKey] = cft
                }
            }
        } catch (re: RejectedExecutionException) {
            AppLog.logErrorTagged(re)
        }
    }

    /**
     * Sends a `LoadEvent`-Message to the callback. While [cancelAll] is running
     * this event will NOT be delivered.
     *
     * @param callback the callback to inform.
     * @param msg the event.
     * @param tile the tile data.
     */
    override fun notifyCallback(callback: TileCallback, msg: TileCallback.LoadEvent, tile: Tile) {
        if (!closed) {
            callback.onTileEvent(msg, tile)
        }
    }

    /**
     * Clears the memory cache, which may free the memory the load failed for, and reports the
     * failed load.
     */
    override fun notifyFailure(callback: TileCallback, tile: Tile) {
        memCache.clear()
        notifyCallback(callback, TileCallback.LoadEvent.LoadFail, tile)
    }

    /**
     * Shuts the thread pool down.
     */
    @Synchronized
    fun shutdown() {
        // After this, cancelAll returns at once because executor is null.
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
    @Synchronized
    fun cancelAll(restart: Boolean) {
        if (executor == null) return

        try {
            // Held for the whole cancel so removePending from finishing tasks leaves pending alone
            // during iteration and their callbacks are dropped.
            closed = true
            synchronized(pending) {
                try {
                    for (cft in pending.values) {
                        // cancel(false) lets a running task finish; remove only takes a
                        // not-yet-started task off the queue.
                        cft.cancel(false)
                        executor?.remove(cft)
                    }
                } catch (cme: ConcurrentModificationException) {
                    AppLog.logErrorTagged(cme)
                }
                // Cleared even if the iteration above threw.
                pending.clear()
            }
            executor?.purge()

            if (restart) {
                // The previous executor gets no shutdownNow here, so tasks already running on it
                // may still finish.
                executor = createExecutor()
            }
        } finally {
            // Reset in finally so loading resumes even if cancelling throws.
            closed = false
        }
    }

    companion object {
    }
}
