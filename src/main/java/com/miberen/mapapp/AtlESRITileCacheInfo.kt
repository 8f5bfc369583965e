package com.miberen.mapapp

/**
 * ESRI base maps; the layer server names their tile server by atlId.
 */
abstract class AtlESRITileCacheInfo(nameResId: Int, localCacheName: String, maxZoomLevel: Int, atlId: String) :
    AtlTileCacheInfo(nameResId, localCacheName, ".png", maxZoomLevel, true, atlId) {

    class ESTopoTC : AtlESRITileCacheInfo(R.string.layer_esri_topo, "EsriTopo", 19, "esTopo")

    class ESStreetTC : AtlESRITileCacheInfo(R.string.layer_esri_street, "EsriStreet", 19, "esStreet")

    class ESSatTC : AtlESRITileCacheInfo(R.string.layer_esri_satellite, "EsriSat", 19, "esSat")
}
