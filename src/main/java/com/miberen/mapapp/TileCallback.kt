package com.miberen.mapapp

/**
 * Told by the tile loaders what became of a requested tile.
 */
interface TileCallback {
    fun onTileEvent(what: LoadEvent, tile: Tile)

    enum class LoadEvent { RetrieveSuccess, LoadSuccess, LoadFail, RetrieveFail }
}
