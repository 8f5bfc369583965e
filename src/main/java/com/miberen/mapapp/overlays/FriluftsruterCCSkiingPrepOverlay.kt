/*
 * Sets up the shared WMS route layer for ski-track preparation, passing a type, two keys, a
 * comma-separated name list and the CC_SKIING_PREP category, and gives it a fixed dataset id that
 * overrides the base value.
 */
package com.miberen.mapapp.overlays

import types.FriluftsruterCategory
import types.LayerType

import app.map.layers.WmsFriluftsLayer

/**
 * Overlays showing recreational Routes (Cross Country Skiing Preparations).
 *
 */
class FriluftsruterCCSkiingPrepOverlay :
    WmsFriluftsLayer(
        LayerType.FRILUFTSRUTER_CC_SKIING_PREP,
        "friluft_skiing_prep",
        "no_frlt_ccskp",
        "Skiløypepreparering,Ruteinfopunkt",
        FriluftsruterCategory.CC_SKIING_PREP
    ) {
    override var datasetId: String = "8b820f8b-cfd7-43f0-8d62-cda4227f7247"
}
