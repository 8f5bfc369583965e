package util

/**
 * A tile store of its own that a layer may have ([com.miberen.mapapp.TiledMapLayer.tileCache]).
 */
interface TileCache
