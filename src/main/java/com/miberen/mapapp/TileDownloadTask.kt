package com.miberen.mapapp

import R.AppLog as Logger
import java.io.File

/**
 * Renders a tile into its cache file below the root directory and reports
 * success or failure to the callback, unless the task has been cancelled.
 *
 * @see TileDownloadTaskBase
 */
class TileDownloadTask(tile: MapTile, fRoot: File, private val renderer: TileRenderer, cb: TileDownloadTaskBase.Callback) :
    TileDownloadTaskBase(tile, fRoot, cb) {
    /**
     * Cancellation is checked before rendering and again before every callback. A task cancelled
     * while rendering therefore reports nothing, even if the file was written.
     */
    override fun run() {
        try {
            if (cancelled.get()) return

            val f = tile.getCacheFile(fRoot)
            if (f != null) {
                if (renderer.renderToFile(
                        tile.x, tile.y, tile.z, f
                    )
                ) {
                    if (cancelled.get()) return
                    callback.onTileLoaded(
                        tile, f.length().toInt(), cacheInfo
                    )
                } else {
                    if (cancelled.get()) return
                    callback.onTileFailed(tile)
                }
            } else {
                if (cancelled.get()) return
                callback.onTileFailed(tile)
            }
        } catch (e: Exception) {
            Logger.logErrorTagged(e)
            if (!cancelled.get()) {
                callback.onTileFailed(tile)
            }
        }
    } // run
}
