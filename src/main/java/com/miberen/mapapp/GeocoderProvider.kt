package com.miberen.mapapp

import android.content.Context

/**
 * Holder of one application-wide instance, created on first use from the application context.
 * Companion objects extend it with the constructor of their class.
 */
open class GeocoderProvider<T>(private val creator: (Context) -> T) {

    @Volatile
    private var instance: T? = null

    fun get(ctx: Context): T = instance ?: synchronized(this) {
        instance ?: creator(ctx.applicationContext).also { instance = it }
    }
}
