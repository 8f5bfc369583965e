package com.miberen.mapapp

import android.content.Context
import android.net.ConnectivityManager
import R.Downloader
import geo.GeoPoint2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Requests to the app's own server.
 */
object ElevationFetcher {

    /** The app server's heights: ?lat=&lon= gives {"result":[{"lat","lon","height"}]}. */
    const val ELEVATION_URL = "https://api.exampleapp.example/elevation"

    /**
     * Asks the app server for the height at [point]; [onResult] gets the answer on the main
     * thread, [errors] a missing network or a failed request.
     */
    fun fetchElevation(ctx: Context, point: GeoPoint2, onResult: (JSONObject) -> Unit, errors: ErrorCallback) {
        if (!DefaultOverlayManager.isNetworkAvailable(ctx)) return errors.onError(ErrorCallback.ErrorCode.NO_NETWORK, null)
        CoroutineScope(Dispatchers.Main).launch {
            val reply = withContext(Dispatchers.IO) { Downloader().fetchText("$ELEVATION_URL?lat=${point.latitude}&lon=${point.longitude}") }
            val json = reply.text?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (json != null) onResult(json) else errors.onError(ErrorCallback.ErrorCode.SERVER_ERROR, reply.exception?.message)
        }
    }

    /**
     * The layer definitions of the layer server ([TileUrlHelper.DEFINITION_URL] + atlId), kept in
     * the [CachedResourceStore] until they expire ("expires", epoch ms).
     */
    object DefaultOverlayManager {

        private const val KEY = "layerdef#"

        fun isNetworkAvailable(ctx: Context): Boolean {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            @Suppress("DEPRECATION")
            return cm.activeNetworkInfo?.isConnected == true
        }

        /** The cached definition of [atlId]; while none is cached, one that holds only the atlId. */
        fun readCachedJson(ctx: Context, atlId: String): String =
            CachedResourceStore.get(ctx).getCachedValue(KEY + atlId) ?: JSONObject().put("atlId", atlId).toString()

        /**
         * [cached] while it has not expired, else the server's definition, which is cached anew.
         * When the server has none, an expired definition is kept; null without any.
         */
        fun fetchJsonIfNeeded(ctx: Context, cached: String?): String? {
            val json = JSONObject(cached ?: return null)
            if (json.optLong("expires") > System.currentTimeMillis()) return cached
            val atlId = json.getString("atlId")
            val text = Downloader().fetchText(TileUrlHelper.DEFINITION_URL + atlId).text?.takeIf { runCatching { JSONObject(it) }.isSuccess }
                ?: return cached.takeIf { isValidJson(json) }
            CachedResourceStore.get(ctx).storeValue(KEY + atlId, text)
            return text
        }

        /** Keeps [url] first among the recently used service URLs of [type] ("ts" tiles, "wms"), ten at most. */
        fun addRecentUrl(ctx: Context, url: String, type: String) {
            val store = CachedResourceStore.get(ctx)
            val recent = store.getCachedValue("recent#$type")?.split('\n').orEmpty().filter { it != url && it.isNotEmpty() }
            store.storeValue("recent#$type", (listOf(url) + recent).take(10).joinToString("\n"))
        }

        /** A definition names its URL scheme and base URL. */
        fun isValidJson(json: JSONObject): Boolean = json.has("urlScheme") && json.has("baseUrl")
    }
}
