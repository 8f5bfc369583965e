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
 * The predefined online layers of the app's layer server ([getServerUrl]: {"result": [...]} ),
 * kept in the [CachedResourceStore]: when the server cannot be reached, the list read last is
 * used.
 */
object TileServerCache {

    fun getServerUrl(ctx: Context): String = "https://api.exampleapp.example/layers"

    /**
     * Reads [url] on the IO dispatcher and hands the JSON to [onResult] on the main thread, or
     * tells [errorCallback] when neither the server nor the cache has it.
     */
    fun fetch(ctx: Context, url: String, onResult: (JSONObject) -> Unit, errorCallback: ErrorCallback) {
        val store = CachedResourceStore.get(ctx)
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                val fetched = Downloader().fetchText(url)
                val valid = fetched.text?.takeIf { runCatching { JSONObject(it) }.isSuccess }
                valid?.also { store.storeValue(url, it) }
                try {
                    (valid ?: store.getCachedValue(url) ?: fetched.text)?.let { JSONObject(it) } ?: fetched.exception
                } catch (e: Exception) {
                    AppLog.logError(e)
                    e
                }
            }
            when (result) {
                is JSONObject -> onResult(result)
                is Exception -> errorCallback.onError(ErrorCallback.ErrorCode.SERVER_ERROR, result.localizedMessage)
                else -> errorCallback.onError(ErrorCallback.ErrorCode.NO_NETWORK, url)
            }
        }
    }
}
