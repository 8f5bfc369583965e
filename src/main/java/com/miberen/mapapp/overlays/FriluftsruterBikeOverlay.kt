/*
 * Sets up the shared WMS route layer for bike routes by passing a type, two keys, a
 * comma-separated name list and the BIKE category, and gives it a fixed dataset id.
 */
package com.miberen.mapapp.overlays

import types.FriluftsruterCategory
import types.LayerType

import app.map.layers.WmsFriluftsLayer

/**
 * Overlays showing recreational Routes (bike).
 *
 */
class FriluftsruterBikeOverlay :
    WmsFriluftsLayer(
        LayerType.FRILUFTSRUTER_BIKE,
        "friluft_bike",
        "no_frlt_bk",
        "Sykkel_Gradering,Ruteinfopunkt",
        FriluftsruterCategory.BIKE
    ) {
    override var datasetId: String = "1070e718-39cb-4854-a282-fafec14a1013"

}
