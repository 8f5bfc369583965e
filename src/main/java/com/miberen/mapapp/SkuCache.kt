package com.miberen.mapapp

import android.content.Context

/**
 * The products the user owns, as the billing repository ([IabRepository]) last verified them.
 */
class SkuCache private constructor(ctx: Context) {

    private val prefs = ctx.getSharedPreferences("sku_cache", Context.MODE_PRIVATE)

    fun getSkus(): Set<String> = prefs.getStringSet("skus", null) ?: emptySet()

    fun storeSkus(ctx: Context, skus: Collection<String>) {
        prefs.edit().putStringSet("skus", HashSet(skus)).apply()
    }

    companion object {
        fun getInstance(ctx: Context): SkuCache = SkuCache(ctx.applicationContext)
    }
}
