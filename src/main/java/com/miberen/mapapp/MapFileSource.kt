package com.miberen.mapapp

import geo.BoundingBox

/**
 * What a map file on the device offers ([TileSourceProvider.createSource]): zoom range, area,
 * title and whether it can be read.
 */
abstract class MapFileSource {
    abstract fun getMaxZoom(): Int
    abstract fun getBounds(): BoundingBox?
    abstract fun getTitle(): String?
    abstract fun getStatus(): TileSourceProvider.TileSourceOption
}
