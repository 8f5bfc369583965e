package com.miberen.mapapp

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * The products the app sells in the store: the full version.
 */
enum class InAppProduct(val productId: String, private val subscription: Boolean) {
    FULL_VERSION("full_version", false);

    /** Products left out of the store queries; none. */
    fun isExcluded(): Boolean? = false

    fun isSubscription(): Boolean = subscription
}

object ProductQueries {
    fun toQueryProduct(product: InAppProduct): QueryProductDetailsParams.Product =
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(product.productId)
            .setProductType(if (product.isSubscription()) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
            .build()
}

/**
 * Receives the result of [IabRepository.queryProductDetails].
 */
interface ProductDetailsListener {
    fun onProductDetails(products: List<ProductPurchase>)
    fun onError(message: String)
}
