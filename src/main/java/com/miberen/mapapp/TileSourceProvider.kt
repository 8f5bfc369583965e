package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Interface for all providers of tile-sources.
 *
 */
interface TileSourceProvider {
    fun getName(): String

    val fileExtensions: Array<String>

    /**
     * This builds the MapFileSource for one file, using the given context and projection registry.
     */
    fun createSource(ctx: Context, file: File, projectionRegistry: ProjectionRegistry): MapFileSource

    /**
     * A flag with an optional message.
     */
    class TileSourceOption(val ok: Boolean = true, val message: String? = null)
}
