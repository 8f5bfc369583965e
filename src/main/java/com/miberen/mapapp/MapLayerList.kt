package com.miberen.mapapp

/**
 * The credits and links a layer lists about itself (TileCacheLayer.getTileSources).
 */
object MapLayerList {

    abstract class ListItem

    class Attribution(val text: String, val url: String? = null) : ListItem()

    class AboutLink(val spec: TiledMapLayer.CacheSpec?, val url: String) : ListItem()

    class LegendLink(val url: String) : ListItem()
}
