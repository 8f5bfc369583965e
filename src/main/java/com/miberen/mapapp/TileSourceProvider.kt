package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Interface for all providers of tile-sources.
 *
 */
interface TileSourceProvider {
    fun getName(): String

    fun getFileExtensions() : Array<String>

    /**
     * This builds the MapFileSource for one file, using the given context and projection registry.
     */
    fun createSource(ctx: Context, file: File, projectionRegistry: ProjectionRegistry): MapFileSource

    /**
     * A flag with an optional message.
     */
    class Status(val ok: Boolean = true, val message: String? = null)
}
