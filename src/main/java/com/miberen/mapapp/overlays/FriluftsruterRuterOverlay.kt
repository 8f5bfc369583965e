/*
 * Sets up the shared WMS route layer for general routes with a single name, "Ruter", and the RUTER
 * category, and gives it a fixed dataset id.
 */
package com.miberen.mapapp.overlays

import types.FriluftsruterCategory
import types.LayerType

import app.map.layers.WmsFriluftsLayer

/**
 * Overlays showing recreational Routes (routes).
 *
 */
class FriluftsruterRuterOverlay :
    WmsFriluftsLayer(
        LayerType.FRILUFTSRUTER_RUTER,
        "friluft_ruter",
        "no_frlt_rt",
        "Ruter",
        FriluftsruterCategory.RUTER
    ) {
    override var datasetId: String = "382994e0-4a89-45d9-b207-3cec9fe6a4b2"
}
