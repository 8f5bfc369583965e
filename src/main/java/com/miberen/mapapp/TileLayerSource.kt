package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Draws the tiles of a layer on the device, into tile files ([renderToFile]), with the settings
 * of a [MapConfig].
 */
interface TileLayerSource {
    fun init(ctx: Context, config: MapConfig)

    /** Draws tile [x], [y] at zoom [z] into [file] (PNG); false when it cannot. */
    fun renderToFile(x: Long, y: Long, z: Int, file: File): Boolean
}
