package com.miberen.mapapp

/**
 * Bing base maps; the layer server names their tile server by atlId.
 */
abstract class AtlBingTileCacheInfo(nameResId: Int, localCacheName: String, atlId: String) :
    AtlTileCacheInfo(nameResId, localCacheName, ".png", 19, true, atlId) {

    class BRoadTC : AtlBingTileCacheInfo(R.string.layer_bing_road, "BingRoad", "bRoad")

    class BAerialTC : AtlBingTileCacheInfo(R.string.layer_bing_aerial, "BingAerial", "bAerial")
}
