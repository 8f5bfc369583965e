/*
 * Provides a hillshading layer marked as an overlay, with tiles from a layer selected out of a
 * WMTS capabilities document. createTileSource parses the document from a fixed URL and picks the
 * EPSG:3857 tile matrix set and default style. A null parse result or a logged exception gives
 * null.
 */
package com.miberen.mapapp.overlays;

import com.miberen.mapapp.MapTileSource;
import com.miberen.norway.R;

import model.LayerConfig;

import tiles.WmtsTiledMapLayer;

import R.AppLog;

import wmts.WmtsCapabilities;
import wmts.WmtsCapabilitiesParser;
import wmts.WmtsLayerConfig;
import wmts.WmtsTileSource;

public final class HillshadingOverlay extends WmtsTiledMapLayer {

    @Override
    protected MapTileSource createTileSource() {
        try {
            WmtsCapabilities capabilities = new WmtsCapabilitiesParser().parse("https://opencache.statkart.no/gatekeeper/gk/gk.open_wmts?Version=1.0.0&service=wmts&request=getcapabilities");
            return capabilities != null ? new WmtsTileSource(new WmtsLayerConfig(capabilities, "EPSG:3857", "fjellskygge", "default")) : null;
        } catch (Exception e) {
            AppLog.logError(e);
        }

        return null;
    }

    protected void applyLayer(LayerConfig layer) {
        throw new AbstractMethodError();
    }

    public HillshadingOverlay() {
        super(R.string.overlay_hillshading, "no_hillshading", ".png", 18, "no_sftXXX");
        // The overlay flag can only be set after super(...) returns, because the base constructor
        // must run first.
        setOverlay(true);
    }
}
