package com.miberen.mapapp

import android.content.Context
import R.AppLog
import R.Downloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Finds the tile server of a layer: the app's layer server ([DEFINITION_URL]) names it by the
 * layer's atlId; when it cannot be asked, the layer's fallback URL is used.
 */
class TileUrlHelper(private val layer: TileCacheLayer, private val atlId: String, private val fallbackBaseUrl: String?) {

    /** The base URL of the layer's tiles, null until known. */
    @Volatile
    var baseUrl: String? = null
        private set

    /** True while the server is being looked up; the layer's tiles get no URL meanwhile. */
    @Volatile
    var isLookingUpSource = false
        private set

    /**
     * Looks the server up on the IO dispatcher and tells [callback] on the main thread, as
     * [CachedTileLayer] does: onLayerReady with the atlId once the layer's source is built,
     * ERR_NO_TILESERVER_URL_USING_FALLBACK when the fallback URL is used, ERR_NO_NETWORK_RETRY
     * when there is no URL at all.
     */
    fun requestTiles(ctx: Context, callback: TiledMapLayer.ErrorListener): Boolean {
        isLookingUpSource = true
        CoroutineScope(Dispatchers.Main).launch {
            val url = withContext(Dispatchers.IO) { fetchBaseUrl() }
            baseUrl = url ?: fallbackBaseUrl
            isLookingUpSource = false
            val tl = layer as? TiledMapLayer
            when {
                url != null -> {
                    layer.refreshSource()
                    callback.onLayerReady(tl, atlId)
                }
                baseUrl != null -> {
                    layer.onError("no server for $atlId")
                    callback.onLoadFailedWithCode(tl, TiledMapLayer.ErrorListener.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK, baseUrl)
                }
                else -> callback.onLoadFailedWithCode(tl, TiledMapLayer.ErrorListener.ErrorCode.ERR_NO_NETWORK_RETRY, null)
            }
        }
        return true
    }

    private fun fetchBaseUrl(): String? = try {
        Downloader().fetchText(DEFINITION_URL + atlId).text?.let { JSONObject(it).optString("baseUrl").ifBlank { null } }
    } catch (e: Exception) {
        AppLog.logError(e)
        null
    }

    companion object {
        /** The app's layer server: one layer definition (JSON) per atlId. */
        const val DEFINITION_URL = "https://api.exampleapp.example/layers/"
    }
}
