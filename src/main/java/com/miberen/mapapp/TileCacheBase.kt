package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Base of the tile loaders: cacheable tiles are files under [cacheDir] (the tile root), the others
 * under [uncacheableDir] (the app's cache, which the system may clear).
 */
abstract class TileCacheBase(appCacheRoot: File, sdCardCacheRoot: File) {

    val cacheDir: File = sdCardCacheRoot

    val uncacheableDir: File = appCacheRoot

    private fun dirOf(tile: Tile): File = if (tile.layer.isUncacheable) uncacheableDir else cacheDir

    fun getFile(tile: Tile): File? = tile.resolveFile(dirOf(tile))

    fun hasTile(ctx: Context, tile: Tile): Boolean = tile.relativePath != null && tile.isValidCached(ctx, dirOf(tile))

    abstract fun cacheBitmap(tile: Tile, bmp: BitmapTileData)

    fun putTile(tile: Tile, bmp: BitmapTileData) = cacheBitmap(tile, bmp)
}
