/*
 * Declares a grayscale base map layer from fixed KartverketWmtsLayer arguments and overrides only
 * layerGuid.
 */
package com.miberen.mapapp.layers

import types.LayerType
import app.listeners.KartverketWmtsLayer

class NorwayBaseGrayscaleMapLayer : KartverketWmtsLayer(LayerType.GRAYSCALE, "noTopoGray", ".png", 18, "topograatone", "no_bg2_gr") {

    override var layerGuid: String = "YOUR_LAYER_GUID"
}
