package grid

/**
 * The columns of a grid ([spanCount]) and the columns one cell spans ([spanSize]).
 */
data class GridSpan(val spanCount: Int, val spanSize: Int)
