/*
 * Sets up the shared WMS route layer for hiking routes by difficulty, passing a type, two keys, a
 * comma-separated name list and the TREKKING_DIFF category, and gives it a fixed dataset id.
 */
package com.miberen.mapapp.overlays

import types.FriluftsruterCategory
import types.LayerType

import app.map.layers.WmsFriluftsLayer

/**
 * Overlays showing recreational Routes (Trekking Routes Difficulty).
 *
 */
class FriluftsruterTrekkingRoutesDifficultyOverlay : WmsFriluftsLayer(
    LayerType.FRILUFTSRUTER_TREKKING_DIFF,
    "friluft_trekking_diff",
    "no_frlt_trkd",
    "Fotrute_Gradering,Ruteinfopunkt",
    FriluftsruterCategory.TREKKING_DIFF
) {
    override var datasetId: String = "8271213c-7c6c-4c4a-ad5c-b49df0743f88"
}
