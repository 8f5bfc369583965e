/*
 * A Norway-specific map activity built on DefaultTileMapActivity. It adds two menu entries, one
 * that zooms to preset bounds and one that downloads tiles for a compact area. It also replaces
 * the layer refresh with a tabbed layer fragment.
 */
package com.miberen.mapapp

import actions.ZoomToBoundsAction
import android.view.Menu
import android.view.MenuItem
import R.FragmentLauncher

class NorwayMapsActivity : DefaultTileMapActivity() {

    companion object {

    }

    override fun refreshContent() {
        FragmentLauncher.launch(
            this,
            LayerTabsFragment(), "layerToggle"
        )
    }

    override fun addMenuItem(menu: Menu): MenuItem {
        // Ids 2007 and 2008 must match the branches in onOptionsItemSelected.
        menu.add(Menu.NONE, 2007, Menu.NONE, R.string.zoom_norway)
        menu.add(Menu.NONE, 2008, Menu.NONE, R.string.download_compact)
        return super.addMenuItem(menu)
    }

    /**
     * The second zoom argument is the tiled layer's minZoomLevel, or 12 when no tiled layer is
     * set.
     */
    override fun startAutoDownload() {
        startTileDownload(
            BoundsPresets.compactBounds,
            6,
            getMapView().tiledMapLayer?.minZoomLevel ?: 12
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            2007 -> {
                getMapView().execute(
                    ZoomToBoundsAction(
                        this,
                        BoundsPresets.normalBounds
                    )
                )
                return true
            }
            2008 -> {
                startAutoDownload()
                // The download is started first, and then the view zooms to the same
                // compactBounds.
                getMapView().execute(ZoomToBoundsAction(this, BoundsPresets.compactBounds))
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
