package com.miberen.mapapp

/**
 * A layer of features with a name and a description.
 */
interface FeatureLayer {
    fun name(): String?
    fun description(): String?
}
