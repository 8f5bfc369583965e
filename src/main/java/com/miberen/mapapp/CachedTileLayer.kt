package com.miberen.mapapp

import android.content.Context
import java.io.File
import java.net.ConnectException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * A [TiledMapLayer] implementation whose [TileSource] is built from a JSON definition
 * looked up via [atlId].
 *
 * Falls back to [createFallbackDelegate] if no valid definition is available.
 *
 * @param layerId Internal layer ID.
 * @param localCacheName Local name for tile cache folder.
 * @param imgFileExt File extension of the tile images.
 * @param atlId Identifier used to look up the JSON definition.
 * @param oobTileAssetName Asset name of the out-of-bounds tile.
 */

abstract class CachedTileLayer(
    layerId: Int,
    localCacheName: String,
    imgFileExt: String,
    zoomOffset: Int,
    open val atlId: String,
    oobTileAssetName: String = "tile_oob_white_256.png"
) : TileOverlayBase("", layerId, localCacheName, imgFileExt, zoomOffset) {

    protected var delegate: TileSource? = null
    protected var isReady = true

    init {
        // Loading is off until requestTileFromNetwork has finished or given up.
        setOobTileAssetName(oobTileAssetName)
        isLoadOnDemand = false
    }

    /**
     * Returns the value of the delegate for the given zoom level, or 0 without delegate.
     */
    override fun getTileWidth(zoom: Int): Int {
        // This stays 0 until the delegate has been set by requestTileFromNetwork.
        return delegate?.getTileSize(zoom) ?: 0
    }

    /**
     * Returns the value of the delegate for the given zoom level, or 0 without delegate.
     */
    override fun getTileHeight(zoom: Int): Int {
        return delegate?.getTileSize(zoom) ?: 0
    }

    /**
     * Override this function to return a fallback TileSource if no valid definition is available.
     *
     * @return fallback TileSource or null
     */
    protected open fun createFallbackDelegate(): TileSource? = null

    /**
     * Returns the tile URL from the delegate.
     * Returns null if the delegate is not yet ready or the tile is invalid.
     */
    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? {
        // This yields null until the delegate exists, even for valid tiles.
        return delegate?.let {
            if (!isValidTile(x, y, zoom)) null else it.getTileUrl(x, y, zoom)
        }
    }

    /**
     * Attempts to build a tile source based on a JSON definition.
     * Initializes the delegate needed by [getTileUrl] and other metadata functions.
     *
     * @param ctx Context
     * @param callback Listener to report success/failure/error codes
     * @return always true
     */
    override fun requestTiles(ctx: Context, callback: TiledMapLayer.ErrorListener): Boolean {
        // Without a network, nothing is launched. The layer switches to on-demand loading and
        // reports a retryable error right away.
        if (!ElevationFetcher.DefaultOverlayManager.isNetworkAvailable(ctx)) {
            isLoadOnDemand = true
            callback.onLoadFailedWithCode(
                this,
                TiledMapLayer.ErrorListener.ErrorCode.ERR_NO_NETWORK_RETRY,
                null
            )
            return true
        }

        // The lookup runs on the IO dispatcher, and the result is applied back on Main. This means
        // delegate, lookingUpSource and loadOnDemand are only written on the main thread. Listener
        // calls made inside the withContext block run on the IO thread.
        CoroutineScope(Dispatchers.Main).launch {
            var fallback: TileSource? = null
            val result = withContext(Dispatchers.IO) {
                try {
                    // When isReady is false, the JSON lookup is skipped and only the fallback is
                    // tried.
                    if (isReady.not()) {
                        fallback = createFallbackDelegate()
                        null
                    } else {
                        val manager = ElevationFetcher.DefaultOverlayManager
                        val cached = manager.readCachedJson(ctx, atlId)
                        val result = manager.fetchJsonIfNeeded(ctx, cached)

                        if (result == null) {
                            fallback = createFallbackDelegate()
                            if (fallback == null) {
                                callback.onLoadFailedWithCode(
                                    this@CachedTileLayer,
                                    TiledMapLayer.ErrorListener.ErrorCode.ERR_NO_NETWORK_RETRY,
                                    null
                                )
                            }
                            null
                        } else {
                            val json = JSONObject(result)
                            if (manager.isValidJson(json)) {
                                // If cacheDir is null, the block yields null without asking for a
                                // fallback and without notifying the callback.
                                val cacheKey = cacheDir ?: return@withContext null
                                val assetsBaseDir = TileSourceFactory.getTileBaseDir(ctx)
                                val cacheBaseDir = File(assetsBaseDir, cacheKey)
                                TileSources.fromJson(json, cacheBaseDir)
                            } else {
                                fallback = createFallbackDelegate()
                                if (fallback == null) {
                                    callback.onLoadFailedWithCode(
                                        this@CachedTileLayer,
                                        TiledMapLayer.ErrorListener.ErrorCode.ERR_NO_NETWORK_RETRY,
                                        null
                                    )
                                }
                                null
                            }
                        }
                    }
                } catch (e: JSONException) {
                    callback.onLoadFailedWithCode(
                        this@CachedTileLayer,
                        TiledMapLayer.ErrorListener.ErrorCode.ERR_UNKNOWN,
                        null
                    )
                    null
                } catch (e: ConnectException) {
                    fallback = createFallbackDelegate()
                    if (fallback == null) {
                        callback.onLoadFailedWithCode(
                            this@CachedTileLayer,
                            TiledMapLayer.ErrorListener.ErrorCode.ERR_NO_NETWORK_RETRY,
                            null
                        )
                    }
                    null
                } catch (e: Exception) {
                    callback.onLoadFailedWithCode(
                        this@CachedTileLayer,
                        TiledMapLayer.ErrorListener.ErrorCode.ERR_UNKNOWN,
                        null
                    )
                    null
                }
            }

            // A built source takes precedence over the fallback. In both cases the delegate is
            // installed, lookingUpSource is cleared, and the listener is told.
            if (result != null) {
                delegate = result
                lookingUpSource = false
                callback.onLayerReady(this@CachedTileLayer, result.getName())
            } else {
                val fallbackSource = fallback
                if (fallbackSource != null) {
                    delegate = fallbackSource
                    lookingUpSource = false
                    callback.onLoadFailedWithCode(this@CachedTileLayer, TiledMapLayer.ErrorListener.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK, "Using fallback URL Builder")
                }
            }

            // This runs in every outcome inside the coroutine, including when nothing could be
            // built.
            isLoadOnDemand = true
        }

        return true
    }
}
