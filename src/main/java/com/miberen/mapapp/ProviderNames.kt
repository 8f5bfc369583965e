package com.miberen.mapapp

/**
 * Display names of the location providers ("gps" -> "GPS").
 */
object ProviderNames {
    fun label(provider: String?): String = provider?.uppercase() ?: "--"
}
