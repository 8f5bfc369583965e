/*
 * Pairs a billing product's details with a purchase that may be null, and prints them as details,
 * an arrow, then the purchase or null.
 */
package com.miberen.mapapp

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

data class ProductPurchase(val productDetails: ProductDetails, val purchase: Purchase?) {
    override fun toString(): String {
        return "$productDetails -> ${purchase?.toString()}"
    }
}
