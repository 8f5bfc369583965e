/*
 * Declares a topo raster layer from fixed KartverketWmtsLayer arguments and overrides only
 * layerGuid.
 */
package com.miberen.mapapp.layers

import types.LayerType
import app.listeners.KartverketWmtsLayer

class NorwayTopoRasterMapsLayer : KartverketWmtsLayer(LayerType.TOPO_RASTER, "noTopoRaster", ".png", 18, "toporaster", "no_bg2") {

    override var layerGuid: String = "YOUR_LAYER_GUID"

}
