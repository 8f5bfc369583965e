package com.miberen.mapapp

import java.io.File

/**
 * What a [TileLoadTask] needs from the loader that runs it: the tile's file, a place for the
 * decoded bitmap and the callbacks.
 */
interface FileSystemProvider {
    fun getFile(tile: Tile): File?
    fun putTile(tile: Tile, bmp: BitmapTileData)
    fun notifyCallback(callback: TileCallback, msg: TileCallback.LoadEvent, tile: Tile)
    fun notifyFailure(callback: TileCallback, tile: Tile)
    fun removePending(tile: Tile)
}
