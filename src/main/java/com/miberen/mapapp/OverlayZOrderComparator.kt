package com.miberen.mapapp

import app.listeners.MapOverlay

/**
 * Orders map overlays by their zIndex, lowest (drawn first) first.
 */
class OverlayZOrderComparator : Comparator<MapOverlay> {
    override fun compare(a: MapOverlay, b: MapOverlay): Int = a.zIndex.compareTo(b.zIndex)
}
