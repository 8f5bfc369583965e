package com.miberen.mapapp

import android.content.Context

/**
 * Tile queue for layers with TiledMapLayer.ProviderMode.MapTileProviderExperimental: a
 * [DefaultMapTileProvider] that requests a tile once more when its download failed.
 */
class RetryingTileRequestQueue(config: DefaultMapTileProvider.Config) : PendingRequestQueue {

    private val retried = HashSet<String>()

    private val provider: DefaultMapTileProvider = DefaultMapTileProvider(
        DefaultMapTileProvider.Config(config.ctx, config.cacheSize, config.sdCardCacheRoot, config.appCacheRoot, object : TileCallback {
            override fun onTileEvent(what: TileCallback.LoadEvent, tile: Tile) {
                val failed = what == TileCallback.LoadEvent.LoadFail || what == TileCallback.LoadEvent.RetrieveFail
                if (failed && synchronized(retried) { retried.add(tile.cacheKey) }) {
                    provider.createRequest(config.ctx, tile)
                } else {
                    config.tileLoadCallback.onTileEvent(what, tile)
                }
            }
        })
    )

    override fun start() = provider.start()
    override fun setPaused(paused: Boolean) = provider.setPaused(paused)
    override fun cancelRequests(l1: Long, l2: Long, z: Int) = provider.cancelRequests(l1, l2, z)
    override fun shutdown() = provider.shutdown()
    override fun clearPending() = provider.clearPending()
    override fun createRequest(ctx: Context, tile: Tile): BitmapTileData? = provider.createRequest(ctx, tile)
    override fun getCachedTile(tile: Tile): BitmapTileData? = provider.getCachedTile(tile)
    override fun getPendingRequestsCount(): Int = provider.getPendingRequestsCount()
    override fun getPendingRequests(): Collection<CancellableFutureTask>? = provider.getPendingRequests()
    override fun stopPendingRequests(locked: Boolean) = provider.stopPendingRequests(locked)
    override fun isIdle(): Boolean = provider.isIdle()
}
