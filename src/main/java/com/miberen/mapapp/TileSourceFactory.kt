package com.miberen.mapapp

import android.app.Application
import android.content.Context
import java.io.File

/**
 * Where the layers keep their tiles, and whether the app's layers are all open to the user.
 */
object TileSourceFactory {

    /** The root of the layers' tile folders. */
    fun getTileBaseDir(ctx: Context): File = ModeChecker.getCacheDirectory(ctx)

    /** True with the full version: every layer is open, none needs a key of its own. */
    fun isUnrestricted(app: Application): Boolean = ModeChecker.isFullVersion(app)
}
