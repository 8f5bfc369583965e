package com.miberen.mapapp

/**
 * How the release is built: the store it is made for.
 */
object ReleaseConstants {
    @JvmField
    val targetMarket = TargetMarket.GOOGLE
}

enum class TargetMarket { AMAZON, GOOGLE }
