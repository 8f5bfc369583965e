package com.miberen.mapapp

/**
 * The map screen as a flavour uses it unless it refines it: "layers" redraws the map with fresh
 * tiles.
 */
open class DefaultTileMapActivity : TileMapActivity() {

    override fun refreshContent() {
        screenMapView.updateTiles()
        screenMapView.invalidate()
    }
}
