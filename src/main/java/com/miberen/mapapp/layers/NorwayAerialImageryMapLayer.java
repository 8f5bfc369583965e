/*
 * Provides an aerial imagery tile layer whose tile source is built from a WMTS capabilities
 * document fetched from a fixed URL. createTileSource parses that document, selects a layer by
 * tile matrix set, layer name and style, and forces key-value-pair request encoding. A null parse
 * result or any exception, which is logged, gives null instead of a tile source.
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
 * Norway aerial imagery map layer
 */
public final class NorwayAerialImageryMapLayer extends WmtsTiledMapLayer {

    @Override
    protected MapTileSource createTileSource() {
        try {
            WmtsCapabilities capabilities = new WmtsCapabilitiesParser().parse("https://opencache.statkart.no/gatekeeper/gk/gk.open_nib_web_mercator_wmts_v2?SERVICE=WMTS&REQUEST=GetCapabilities");
            if (capabilities != null) {
                WmtsLayerConfig layerConfig = new WmtsLayerConfig(capabilities, "GoogleMapsCompatible", "Nibcache_web_mercator_v2", "default");
                // Sets key-value-pair tile requests explicitly, whereas the other WMTS layers here
                // keep the configuration's default encoding.
                layerConfig.setRequestEncoding(WmtsCapabilities.RequestEncoding.KVP);
                return new WmtsTileSource(layerConfig);
            }
            // No capabilities means no tile source, signalled by null rather than by an exception.
            return null;
        } catch (Exception e) {
            AppLog.logError(e);
        }

        return null;
    }

    protected void applyLayer(LayerConfig layer) {
        throw new AbstractMethodError();
    }

    public NorwayAerialImageryMapLayer() {
        super(R.string.map_flyfoto, "flyfoto", ".png", 18, "no_ffXXX");
    }
}
