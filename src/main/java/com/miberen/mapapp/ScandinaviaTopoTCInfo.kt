package com.miberen.mapapp

/**
 * A topographic map of Scandinavia; the layer server names its tile server by atlId.
 */
class ScandinaviaTopoTCInfo : AtlTileCacheInfo(R.string.layer_scandinavia_topo, "ScandinaviaTopo", ".png", 17, true, "scTopo")
