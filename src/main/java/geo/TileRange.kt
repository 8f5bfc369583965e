package geo

/**
 * Tile indices of one tile: column [x] and row [y].
 */
class TileRange(var x: Long = 0, var y: Long = 0)
