/*
 * Declares a nautical chart layer from fixed KartverketWmtsLayer arguments and overrides only its
 * layerGuid.
 */
package com.miberen.mapapp.layers

import types.LayerType
import app.listeners.KartverketWmtsLayer

class NauticalChartsRNCMapLayer : KartverketWmtsLayer(
    LayerType.NAUTICAL,
    "no_nautical_charts",
    ".png",
    16,
    "sjokartraster",
    "no_nc") {

    override var layerGuid: String = "YOUR_LAYER_GUID"
}
