package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import R.AppLog as Logger
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Loads a tile from the file system and reports the result to the file system provider.
 */
open class TileLoadTask(tile: TileRequest) : TileTask(tile) {

    /**
     * Provider the tile file is read from and the loaded tile is handed to.
     */
    protected lateinit var fsProvider: FileSystemProvider

    /**
     * Callback that is notified once the tile has been loaded.
     */
    protected lateinit var loadCallback: TileCallback

    /**
     * @param fsProvider The provider this task belongs to so we can update it.
     * @param cb The callback to be called after the tile has been loaded.
     */
    override fun load(
        fsProvider: FileSystemProvider,
        cb: TileCallback
    ) {
        // Only stores the provider and callback. run() reads both lateinit fields, so load must be
        // called first or run throws UninitializedPropertyAccessException.
        this.fsProvider = fsProvider
        this.loadCallback = cb
    }


    override fun run() {
        // With no file for the tile, run returns before the try, so no callback fires and
        // removePending is not called.
        val tileFile = fsProvider.getFile(tile) ?: return

        var bitmap: Bitmap?
        try {
            // use closes the stream even if decoding throws. decodeStream returns null for data it
            // cannot decode.
            bitmap = FileInputStream(tileFile).use {strm ->
                BitmapFactory.decodeStream(strm)
            }

            try {
                var removeFile = false

                if (bitmap == null) {
                    removeFile = true
                    Logger.debug("Deleted corrupted tile ${tileFile.absolutePath}")
                } else {
                    fsProvider.putTile(tile, BitmapTileData(bitmap))
                }

                // A tile that failed to decode is deleted so it is not decoded again. A failed
                // delete only skips the log line.
                if (removeFile && tileFile.delete()) {
                    Logger.debug("Tile file deleted !!")
                }

                fsProvider.notifyCallback(loadCallback, if (removeFile) TileCallback.LoadEvent.LoadFail else TileCallback.LoadEvent.LoadSuccess, tile)

            } catch (e: FileNotFoundException) {
                Logger.logError(e)
                fsProvider.notifyCallback(loadCallback, TileCallback.LoadEvent.LoadFail, tile)
            } catch (e: IOException) {
                Logger.logError(e)
                fsProvider.notifyCallback(loadCallback, TileCallback.LoadEvent.LoadFail, tile)
            } catch (oomError: OutOfMemoryError) {
                Logger.logError(oomError)
                // An OutOfMemoryError is reported through notifyFailure rather than as a LoadFail
                // event.
                fsProvider.notifyFailure(loadCallback, tile)
            }

        } catch (e: FileNotFoundException) {
            Logger.logError(e)
            fsProvider.notifyCallback(loadCallback, TileCallback.LoadEvent.LoadFail, tile)
        } catch (e: IOException) {
            Logger.logError(e)
            fsProvider.notifyCallback(loadCallback, TileCallback.LoadEvent.LoadFail, tile)
        } catch (oomError: OutOfMemoryError) {
            Logger.logError(oomError)
            fsProvider.notifyFailure(loadCallback, tile)
        } finally {
            // Runs on every path past the file lookup, including errors.
            fsProvider.removePending(tile)
        }
    }
}
