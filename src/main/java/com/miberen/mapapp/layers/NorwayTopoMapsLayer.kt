/*
 * Passes fixed topo settings to KartverketWmtsLayer and gives layerGuid its own string value.
 */
package com.miberen.mapapp.layers

import types.LayerType
import app.listeners.KartverketWmtsLayer

/**
 * Norwegian topo maps.
 */
class NorwayTopoMapsLayer : KartverketWmtsLayer(LayerType.TOPO, "noTopo", ".png", 18, "topo", "no_topo") {

    override var layerGuid: String = "YOUR_LAYER_GUID"
}
