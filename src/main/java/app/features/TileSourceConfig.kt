/*
 * Mutable holder for a tile source's URL, key, zoom range, format, layer names and provider type.
 */
package app.features

class TileSourceConfig {
    var url: String? = null
    var apiKey: String? = null
    var title: String? = null
    var layers: String? = null
    var format: String? = null
    var minZoom: Int = 0
    var maxZoom: Int = 0

    // 0: default, 1: google, 2: bing, 3: zyx
    var providerType: Int = 0
        private set

    var transparent = false

    var layerName: String? = null

    /**
     * Trims and lowercases the name, so " Bing " gives 2; unknown names give 0, and null keeps the
     * current value.
     */
    fun setProviderByName(name: String?) {
        if (name == null) return
        providerType = when (name.trim().lowercase()) {
            "bing" -> 2
            "google" -> 1
            "zyx" -> 3
            else -> 0
        }
    }
}
