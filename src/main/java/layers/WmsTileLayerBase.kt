package layers

import com.miberen.mapapp.TileOverlayBase

/**
 * An overlay of WMS tiles: the subclass builds the WMS tile source ([createTileSource]).
 */
abstract class WmsTileLayerBase(layerType: Int, cacheName: String, ext: String, maxZoom: Int) :
    TileOverlayBase("", layerType, cacheName, ext, maxZoom) {

    init {
        isOverlay = true
    }
}
