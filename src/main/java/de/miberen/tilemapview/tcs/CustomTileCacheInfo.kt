package de.miberen.tilemapview.tcs

import android.content.Context
import com.miberen.mapapp.ErrorReport
import com.miberen.mapapp.TileOverlayBase
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import org.json.JSONObject

/**
 * A tile layer the user defined in the online-layer wizard: the tiles of [Config.baseUrl] in one
 * of the tiling schemes of R.array.tilingSchemes (Default: z/x/y, Google: x=&y=&z=, Bing:
 * quadkey, ZYX: z/y/x), each followed by the image extension and [Config.urlSuffix], inside
 * [Config.bbox] when one was chosen.
 */
open class CustomTileCacheInfo : TileOverlayBase() {

    /** The settings of [init]; null before. */
    var config: Config? = null
        private set

    override val bounds: BoundingBox?
        get() = config?.bbox?.takeIf { it.isValid() }

    override fun init(ctx: Context, initConfig: TiledMapLayer.InitConfig, errorReport: ErrorReport?) {
        super.init(ctx, initConfig, errorReport)
        config = initConfig as Config
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        val cfg = config ?: return null
        if (!isValidTile(tx, ty, zoomLevel)) return null
        val tail = (imageFileExt ?: "") + cfg.urlSuffix
        return when (cfg.tilingScheme) {
            "Google" -> "${cfg.baseUrl}x=$tx&y=$ty&z=$zoomLevel${cfg.urlSuffix}"
            "Bing" -> cfg.baseUrl + quadKey(tx, ty, zoomLevel) + tail
            "ZYX" -> "${cfg.baseUrl}$zoomLevel/$ty/$tx$tail"
            else -> "${cfg.baseUrl}$zoomLevel/$tx/$ty$tail"
        }
    }

    /** The Bing quadkey of a tile: one digit (0-3) per level, from x and y bits. */
    private fun quadKey(tx: Long, ty: Long, zoom: Int): String = buildString {
        for (i in zoom downTo 1) {
            val mask = 1L shl (i - 1)
            append((if (tx and mask != 0L) 1 else 0) + (if (ty and mask != 0L) 2 else 0))
        }
    }

    /**
     * The wizard's settings of the layer; [extra] holds those beyond [TiledMapLayer.InitConfig],
     * as the layer manager stores them.
     */
    class Config(
        val tilingScheme: String, baseUrl: String, val urlSuffix: String, layerName: String, localCacheName: String,
        imageExtension: String, val bbox: BoundingBox?, minZoom: Int, maxZoom: Int, tileSize: Int, cachable: Boolean,
        overlay: Boolean
    ) : TiledMapLayer.InitConfig(baseUrl, layerName, localCacheName, imageExtension, minZoom, maxZoom, tileSize, cachable, overlay) {

        fun extra(): String = JSONObject().put("scheme", tilingScheme).put("suffix", urlSuffix).put("bbox", bbox?.toJson()).toString()

        companion object {
            fun from(base: TiledMapLayer.InitConfig, extra: JSONObject) = Config(
                extra.getString("scheme"), base.baseUrl, extra.optString("suffix"), base.label, base.localCacheName ?: "",
                base.imgFileExt ?: "", extra.optString("bbox").ifEmpty { null }?.let { BoundingBox.parse(it) }, base.minZoom,
                base.maxZoom, base.tileSize, base.cacheable, base.tiledOverlay
            )
        }
    }
}
