package app.map.layers

import layers.WmsTileLayerBase

/**
 * A [WmsTileLayerBase] of transparent PNG tiles.
 */
abstract class PngTileLayerBase(layerType: Int, cacheName: String, maxZoom: Int) :
    WmsTileLayerBase(layerType, cacheName, ".png", maxZoom)
