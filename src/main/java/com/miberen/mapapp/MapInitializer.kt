package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context
import R.AppLog
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Prepares what the map needs before it is shown: the purchases ([IabRepository], which reads the
 * store once per application) and the tile cache directory. Built by
 * [MapAppSpecifics.createTileCache].
 */
class MapInitializer(app: Application) {

    private var purchasesRead = false

    interface InitListener {
        fun onInitResult(initResult: InitResult)
    }

    class InitResult(val status: InitStatus, val message: String? = null) {
        enum class InitStatus { OK, FALLBACK, ERROR }
    }

    /**
     * Reads the purchases first (the store's answer, or the cached products when the store is not
     * available), then creates the tile cache directory on the IO dispatcher and reports the
     * result on the main thread: ERROR when the directory cannot be created.
     */
    fun initialize(app: Application, listener: InitListener) {
        if (purchasesRead) return prepareCache(app, listener)
        IabRepository.getInstance()?.endConnections()
        IabRepository.setInstance(null)
        var reported = false
        IabRepository.getOrCreate(app, app.getString(R.string.iab_public_key), object : IabRepository.PurchaseListener {
            override fun onResult(result: InitResult) {
                AppLog.debug("purchases: ${result.status} ${result.message ?: ""}")
                purchasesRead = true
                if (reported) return
                reported = true
                prepareCache(app, listener)
            }

            override fun onPurchasesProcessed(purchases: Set<Purchase>) {}
        })
    }

    private fun prepareCache(app: Application, listener: InitListener) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                val dir = ModeChecker.getCacheDirectory(app)
                if (dir.isDirectory || dir.mkdirs()) InitResult(InitResult.InitStatus.OK)
                else InitResult(InitResult.InitStatus.ERROR, "cannot create $dir")
            }
            AppLog.debug("map init: ${result.status} ${result.message ?: ""}")
            listener.onInitResult(result)
        }
    }

    /** The app's optional features, as the debug report lists them. */
    fun getFeatureManager(app: Application) = FeatureManagerProvider.get(app)

    /**
     * Whether the optional [feature] (a bit; 32768 is routing by an online provider) is part of
     * the app: routing is the one such feature in this build.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isFeatureEnabled(ctx: Context, feature: Int): Boolean = feature == 32768

    /**
     * The gate of the add-layer features ([feature]: 1 online tile layers, 8 WMS layers, 2048
     * MBTiles): they come with the full version; otherwise the upgrade is offered and false
     * returned.
     */
    fun ensureConsent(activity: Activity, feature: Int): Boolean {
        if (ModeChecker.isFullVersion(activity.application)) return true
        AppLog.debug("feature $feature needs the full version")
        ModeChecker.showUpgrade(activity)
        return false
    }

    fun release() {
    }
}
