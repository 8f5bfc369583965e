package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * The folder of the photo thumbnails kept between runs (in the app's cache).
 */
class ThumbnailStorage(val dir: File) {

    /** The stored thumbnail named [name]. */
    fun fileFor(name: String) = File(dir, name)

    companion object {
        fun forContext(ctx: Context) = ThumbnailStorage(File(ctx.cacheDir, "thumbs").apply { mkdirs() })
    }
}
