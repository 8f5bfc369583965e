/*
 * Provides a base map tile layer backed by a WMTS service. createTileSource parses the
 * capabilities document from a fixed URL and selects the layer in the EPSG:3857 tile matrix set
 * with the default style. A null parse result or any exception, which is logged, gives null
 * instead of a tile source.
 */
package com.miberen.mapapp.layers;

import com.miberen.mapapp.MapTileSource;
import com.miberen.norway.R;

import model.LayerConfig;

import tiles.WmtsTiledMapLayer;

import R.AppLog;

import wmts.WmtsCapabilities;
import wmts.WmtsCapabilitiesParser;
import wmts.WmtsLayerConfig;
import wmts.WmtsTileSource;

/**
 * Norway Base map layer
 */
public final class NorwayBaseMapLayer extends WmtsTiledMapLayer {

    @Override
    protected MapTileSource createTileSource() {
        try {
            WmtsCapabilities capabilities = new WmtsCapabilitiesParser().parse("https://opencache.statkart.no/gatekeeper/gk/gk.open_wmts?Version=1.0.0&service=wmts&request=getcapabilities");
            // The tile matrix set is named by its coordinate system code here, while the aerial
            // layer asks for GoogleMapsCompatible.
            return capabilities != null ? new WmtsTileSource(new WmtsLayerConfig(capabilities, "EPSG:3857", "norgeskart_bakgrunn2", "default")) : null;
        } catch (Exception e) {
            AppLog.logError(e);
        }

        return null;
    }

    protected void applyLayer(LayerConfig layer) {
        throw new AbstractMethodError();
    }

    public NorwayBaseMapLayer() {
        super(R.string.map_norway_base_map, "NorgeskartBakgrunn2", ".png", 20, "no_bg2");
    }
}
