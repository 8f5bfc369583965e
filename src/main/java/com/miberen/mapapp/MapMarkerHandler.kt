package com.miberen.mapapp

/**
 * The point a long press marks on the map (layers.MapLocationMarkerOverlay); the panel about it
 * (app.featureinfo2.FeatureInfoSheet) is its listener.
 */
object MapMarkerHandler {

    /** A panel about the marked point; no member is called. */
    interface Listener
}
