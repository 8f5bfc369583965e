package com.miberen.mapapp

/**
 * A screen whose map overlays the layer chooser lists and switches on and off.
 */
interface MapLayerToggleDialogCallback {
    fun getOverlayManager(): OverlayManager?
}
