/*
 * Sets up the shared WMS route layer for cross-country ski routes by difficulty, passing a type,
 * two keys, a comma-separated name list and the CC_SKIING_DIFF category, and gives it a fixed
 * dataset id.
 */
package com.miberen.mapapp.overlays

import types.FriluftsruterCategory
import types.LayerType

import app.map.layers.WmsFriluftsLayer

/**
 * Overlays showing recreational Routes (Cross Country skiing).
 *
 */
class FriluftsruterCCSkiingDiffOverlay :
    WmsFriluftsLayer(
        LayerType.FRILUFTSRUTER_CC_SKIING_DIFF,
        "friluft_skiing_diff",
        "no_frlt_ccskd",
        "Skiloype_Gradering,Ruteinfopunkt",
        FriluftsruterCategory.CC_SKIING_DIFF
    ) {
    override var datasetId: String = "61c5b532-db06-49a0-88fc-8d1c5d2ba5a8"
}
