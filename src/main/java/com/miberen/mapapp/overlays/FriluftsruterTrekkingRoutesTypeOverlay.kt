/*
 * Sets up the shared WMS route layer for hiking routes by type, passing a type, two keys, a
 * comma-separated name list and the TREKKING_TYPE category, and gives it a fixed dataset id.
 */
package com.miberen.mapapp.overlays

import types.FriluftsruterCategory
import types.LayerType

import app.map.layers.WmsFriluftsLayer

/**
 * Overlays showing recreational Routes (Trekking Routes Type).
 *
 */
class FriluftsruterTrekkingRoutesTypeOverlay : WmsFriluftsLayer(
    LayerType.FRILUFTSRUTER_TREKKING_TYPE,
    "friluft_trekking_type",
    "no_frlt_trkt",
    "Fotrutetype,Ruteinfopunkt",
    FriluftsruterCategory.TREKKING_TYPE
) {
    override var datasetId: String = "b0c0a30b-c4a1-4014-9d58-76fd1b77a02a"
}
