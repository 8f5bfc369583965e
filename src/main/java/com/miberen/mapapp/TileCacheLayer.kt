package com.miberen.mapapp

import android.content.Context

/**
 * A layer whose tile source is built once its tile server is known (see [TileUrlHelper]).
 */
interface TileCacheLayer {

    /** Builds the tile source again from the server now known. */
    fun refreshSource()

    /** The server could not be asked; the layer goes on with the URL it has, if any. */
    fun onError(errMsg: String)

    /** The credits and links of the layer ([MapLayerList] items). */
    fun getTileSources(ctx: Context): List<*>?
}
