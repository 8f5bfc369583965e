/*
 * Wraps the Play Billing client as a process-wide singleton that connects on creation, reads owned
 * in-app and subscription purchases, and reports through a PurchaseListener. Connection setup
 * drives the flow: a successful setup queries both purchase types, merges them and hands them to
 * processPurchases, while a failed setup falls back to SKUs stored earlier in SkuCache and reports
 * a FALLBACK result. processPurchases keeps signature-checked purchases in purchasedSkus and
 * purchasesBySku, writes their SKUs to the cache, acknowledges the batch and then notifies either
 * the listener passed in or the constructor callback. Product details are fetched in up to two
 * queries, cached in productDetailsMap and joined with stored purchases into ProductPurchase
 * items.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import R.AppLog
import R.ErrorMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import res.StringRes

/**
 * A data source that uses Google Play Billing Client library to communicate
 * with Play Store.
 */
class IabRepository private constructor(
    private val application: Application,
    private val productKey: String,
    private val callback: PurchaseListener,
) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * onResult reports the start-up outcome (OK after purchases were processed, FALLBACK when
     * billing setup failed); onPurchasesProcessed receives batches that arrive later through
     * purchase updates.
     */
    interface PurchaseListener {
        fun onResult(result: MapInitializer.InitResult)
        fun onPurchasesProcessed(purchases: Set<Purchase>)
    }

    companion object {

        // For Singleton Pattern
        @Volatile
        private var instance: IabRepository? = null

        /**
         * Returns null until getOrCreate or setInstance has stored a repository.
         */
        fun getInstance(): IabRepository? = instance

        /**
         * Double-checked locking: the second getInstance inside the lock keeps two threads from
         * both building a client; once an instance exists, the arguments passed here are ignored.
         */
        fun getOrCreate(application: Application, pKey: String, callback: PurchaseListener): IabRepository {
            return getInstance() ?: synchronized(this) {
                getInstance() ?: IabRepository(application, pKey, callback).apply {
                    setInstance(this)
                }
            }
        }

        /**
         * Passing null clears the singleton so the next getOrCreate builds a new repository; it
         * does not end the old client's connection.
         */
        fun setInstance(repository: IabRepository?) {
            instance = repository
        }
    }

    /**
     * Persistent store of verified SKUs, read back by loadCachedSkus when billing setup fails.
     */
    private val skuCache: SkuCache
    /**
     * SKUs of verified purchased items plus any cached ones loaded on fallback; exposed live by
     * getPurchasedSkus.
     */
    private val purchasedSkus: HashSet<String>
    /**
     * Latest purchase per SKU, pending ones included, so toItem can attach it to product details.
     */
    private val purchasesBySku: HashMap<String, Purchase>

    private val billingClient: BillingClient

    /**
     * Product details by product id, overwritten each time a query returns the same id.
     */
    private var productDetailsMap: HashMap<String, ProductDetails>

    init {
        skuCache = SkuCache.getInstance(application.applicationContext)
        purchasedSkus = HashSet()
        purchasesBySku = HashMap()

        AppLog.log("IABRepository5#init")

        // With pending purchases enabled, PENDING states can reach processPurchases.
        billingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // The setup result arrives later through onBillingSetupFinished, which starts the purchase
        // query.
        connect()

        productDetailsMap = HashMap()
    }

    /**
     * Runs on a fresh IO coroutine, so callers return at once and the listener methods are invoked
     * off the main thread.
     */
    private fun processPurchases(purchases: Set<Purchase>, listener: PurchaseListener? = null) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            val appCtx = application.applicationContext
            AppLog.log("processPurchases called")
            AppLog.log("processPurchases newBatch content $purchases")
            // Collects only SKUs of PURCHASED items whose signature checks out; these are what go
            // into the SKU cache.
            val validSkus = mutableListOf<String>()
            purchases.forEach { purchase ->
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        // Purchases failing verification are neither stored nor cached.
                        if (verifySignature(purchase)) {
                            storePurchase(purchase)
                            purchase.products.forEach { sku ->
                                validSkus.add(sku)
                            }
                        }
                    }

                    // Pending purchases are recorded in purchasesBySku only, not in purchasedSkus
                    // or the SKU cache.
                    Purchase.PurchaseState.PENDING -> {
                        purchase.products.forEach { sku ->
                            purchasesBySku[sku] = purchase
                        }
                        AppLog.log("Received a pending purchase of SKU: ${purchase.products}")
                    }

                    else -> {
                        /* No ops for now. */
                    }
                }
            }

            // Add the valid SKUs to the sku cache.
            skuCache.storeSkus(appCtx, validSkus)

            val purchasesList = purchases.toList()
            // The whole batch is passed on, not only the verified items; acknowledgement results
            // come back asynchronously.
            acknowledgeEach(purchasesList)

            // apply returns the listener itself, so the elvis branch runs only when no listener
            // was given: start-up queries report onResult OK, while update-driven batches go to
            // callback.onPurchasesProcessed.
            listener?.apply {
                onResult(MapInitializer.InitResult(MapInitializer.InitResult.InitStatus.OK))
            } ?: callback.onPurchasesProcessed(purchases)
        }

    /**
     * In-app and subscription purchases are merged into one set. The second query starts inside
     * the first callback, so the two never add to the set at the same time. A failed query just
     * leaves its purchases out; the purchases found are processed either way.
     */
    private fun queryPurchases(listener: PurchaseListener?) {
        AppLog.log("queryPurchasesAsync called")

        // Shared by both nested callbacks, which fill it one after the other.
        val purchasesResult = HashSet<Purchase>()

        var params = QueryPurchasesParams.newBuilder()
            .setProductType("inapp")
            .build()

        billingClient.queryPurchasesAsync(params) { billingResult0, purchasesList0 ->
            if (billingResult0.responseCode == BillingClient.BillingResponseCode.OK) {
                AppLog.log("queryPurchasesAsync INAPP results: ${purchasesList0.size}")
                purchasesResult.addAll(purchasesList0)
            }

            // The same var is reused for the subscription query.
            params = QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build()

            billingClient.queryPurchasesAsync(params) { billingResult1, purchasesList1 ->
                if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK) {
                    AppLog.log("queryPurchasesAsync SUBS results: ${purchasesList1.size}")
                    purchasesResult.addAll(purchasesList1)
                }
                // Runs even when one or both queries failed, with whatever was collected, possibly
                // an empty set.
                processPurchases(purchasesResult, listener)
            }
        }
    }

    private fun acknowledgeEach(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            // Failures are only logged here, not retried.
            billingClient.acknowledgePurchase(params) { billingResult ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    AppLog.log("acknowledgePurchasesAsync response is ${billingResult.debugMessage}")
                }
            }
        }
    }

    /**
     * Marks every product in a purchase as owned and records the purchase under each product id.
     */
    private fun storePurchase(purchase: Purchase) {
        purchase.products.forEach { sku ->
            purchasedSkus.add(sku)
            purchasesBySku[sku] = purchase
        }
    }

    /**
     * Returns true when a new connection attempt was started and false when the client was already
     * ready; the shown callers ignore the result.
     */
    private fun connect() : Boolean {
        AppLog.log("connectToPlayBillingService")
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * The purchase is null when none has been processed for that product id.
     */
    private fun toItem(item: ProductDetails): ProductPurchase {
        return ProductPurchase(item, purchasesBySku[item.productId])
    }

    /**
     * This will be called some time after a successful connection to Play Store is established.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                AppLog.log("onBillingSetupFinished successfully")
                queryPurchases(callback)
            }
            // Cached SKUs are merged into purchasedSkus so getPurchasedSkus still returns earlier
            // verified purchases; the message here is a fixed string rather than a resource.
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                AppLog.log(billingResult.debugMessage)
                loadCachedSkus()
                callback.onResult(
                    MapInitializer.InitResult(MapInitializer.InitResult.InitStatus.FALLBACK, "Billing unavailable")
                )
            }
            else -> {
                // Any other setup error takes the same fallback, with a localized message.
                AppLog.log(billingResult.debugMessage)
                loadCachedSkus()
                callback.onResult(
                    MapInitializer.InitResult(
                        MapInitializer.InitResult.InitStatus.FALLBACK,
                        application.getString(StringRes.gplay_bl_not_avail)
                    )
                )
            }
        }
    }

    private fun loadCachedSkus() {
        val cache = skuCache.getSkus()
        // A null or empty cache leaves purchasedSkus as it is.
        if (!cache.isNullOrEmpty()) {
            purchasedSkus.addAll(cache)
        }
    }

    /**
     * This will be called when the app loses connection to Play Store for some reason.
     * Option is to call billingClient.startConnection again.
     */
    override fun onBillingServiceDisconnected() {
        // Reconnects at once; connect does nothing if the client already reports ready.
        AppLog.log("onBillingServiceDisconnected")
        connect()
    }

    /**
     * Receives the results of purchase flows started by launchPurchaseFlow, among other purchase
     * updates.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // No listener is passed, so the processed batch goes to
                // callback.onPurchasesProcessed; a null list is ignored.
                list?.toSet()?.also { processPurchases(it) }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                AppLog.log(billingResult.debugMessage)
                // All purchases are read again from Play Store and delivered as an update batch
                // through onPurchasesProcessed.
                queryPurchases(null)
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connect()
            }
            else -> {
                AppLog.log(billingResult.debugMessage)
            }
        }
    }

    /**
     * Checks the raw purchase JSON and its signature against productKey.
     */
    private fun verifySignature(purchase: Purchase): Boolean {
        val originalJson = purchase.originalJson
        val signature = purchase.signature
        return PurchaseVerifier.verifyPurchase(productKey, originalJson, signature)
    }

    /**
     * Call this method when this class is no longer used and has reached the end of its lifecycle.
     */
    fun endConnections() {
        billingClient.endConnection()
        AppLog.log("endDataSourceConnections")
    }

    /**
     * Returns the backing set, not a copy, so callers see SKUs added later.
     */
    fun getPurchasedSkus(): HashSet<String> = purchasedSkus

    /**
     * Only subscriptions get an offer token, taken from the first offer; in-app products or
     * subscriptions without offers yield null.
     */
    private fun getOfferToken(item: ProductDetails): String? {
        if (item.productType == "subs") {
            item.subscriptionOfferDetails?.firstOrNull()?.also {
                return it.offerToken
            }
        }
        return null
    }

    /**
     * The offer token is set only when getOfferToken finds one; the purchase result arrives in
     * onPurchasesUpdated.
     */
    fun launchPurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .apply { getOfferToken(productDetails)?.also { setOfferToken(it) } }
                .build()
        )

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        billingClient.launchBillingFlow(activity, flowParams)
    }

    /**
     * Will query the Google BillingClient to retrieve details for a set of SKUs.
     *
     * @param inAppProducts The list of SKUs that we want the details for.
     * @param listener Will receive a list of [ProductPurchase] with the details on retrieval.
     */
    fun queryProductDetails(inAppProducts: List<InAppProduct>, listener: ProductDetailsListener) {
        val filtered = mutableListOf<InAppProduct>()
        // The comparison with false keeps only items whose isExcluded returns exactly false.
        inAppProducts.forEach { item ->
            if (item.isExcluded() == false) {
                filtered.add(item)
            }
        }

        val subs = mutableListOf<InAppProduct>()
        val inapps = mutableListOf<InAppProduct>()

        filtered.forEach { item ->
            if (item.isSubscription()) {
                subs.add(item)
            } else {
                inapps.add(item)
            }
        }

        // The larger group is queried first.
        var result = Pair(subs, inapps)
        // On a tie subscriptions go first; with 2 subscriptions and 3 in-app products the pair is
        // swapped and the 3 in-app products are queried first.
        if (result.second.size > result.first.size) {
            result = Pair(result.second, result.first)
        }

        val firstQueryList = result.first.map { ProductQueries.toQueryProduct(it) }
        val secondQueryList = result.second.map { ProductQueries.toQueryProduct(it) }

        // Only exceptions thrown while building params or starting the first query are caught
        // here; those raised inside the callbacks are not.
        try {
            val firstParams = QueryProductDetailsParams.newBuilder()
                .setProductList(firstQueryList.toMutableList())
                .build()

            billingClient.queryProductDetailsAsync(firstParams) { firstBillingResult, firstProductDetailsList ->
                if (firstBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    val mutable2 = mutableListOf<ProductPurchase>()

                    // mutable2 is captured by the second callback, which appends to it, so the
                    // listener gets one combined list.
                    for (m in firstProductDetailsList) {
                        productDetailsMap[m.productId] = m
                        mutable2.add(toItem(m))
                    }

                    // With only one product type, the listener is answered after a single query.
                    if (secondQueryList.isEmpty()) {
                        listener.onProductDetails(mutable2)
                        return@queryProductDetailsAsync
                    }

                    QueryProductDetailsParams.newBuilder()
                        .setProductList(secondQueryList.toMutableList())
                        .build()
                        .also { secondParams ->
                            billingClient.queryProductDetailsAsync(secondParams) { secondBillingResult, secondProductDetailsList ->
                                if (secondBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                    for (m in secondProductDetailsList) {
                                        productDetailsMap[m.productId] = m
                                        mutable2.add(toItem(m))
                                    }

                                    // The listener is called only when the second query also
                                    // returns OK.
                                    listener.onProductDetails(mutable2)
                                }
                            }
                        }
                } else {
                    // A failed first query skips the second one and passes the debug message to
                    // the listener.
                    listener.onError(firstBillingResult.debugMessage)
                    AppLog.log(firstBillingResult.debugMessage)
                }
            }
        } catch (e: Exception) {
            // The exception is reported to the listener as well as logged.
            listener.onError(ErrorMessages.getMessage(e))
            AppLog.logErrorTagged(e)
        }
    }
}
