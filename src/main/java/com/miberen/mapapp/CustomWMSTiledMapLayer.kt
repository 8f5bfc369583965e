/*
 * Shows a WMS service as a tiled map overlay, building a GetMap URL for each tile. The layer
 * starts unavailable. init, which requires a WmsInitConfig, copies the layer parameters, tile size
 * and bounds into the layer, builds a WmsConfig and the URL builder from them, and only then marks
 * the layer available. WmsLayerParams carries the service settings and can be written to and read
 * from a JSON string.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import geo.BoundingBox2
import org.json.JSONException
import org.json.JSONObject
import R.AppLog as Logger
import wms.TileCacheSettings as WMSTileCacheSettings
import wms.WmsConfig

/**
 * A WMS as a tiled map layer.
 */
open class CustomWMSTiledMapLayer : TileOverlayBase() {

    /**
     * Stays null until init creates it, so a tile URL lookup before then yields null.
     */
    var urlBuilder: WMSTileCacheSettings? = null
    private var capsUrl: String? = null
    /**
     * Starts empty and is replaced by the parameters' bBox84 in init.
     */
    override var bounds: BoundingBox = BoundingBox.empty()

    /** The WMS parameters of [init]; null before. */
    var params: WmsLayerParams? = null
        private set

    var layerNames: String? = null
        private set

    init {
        // Cleared only at the end of a successful init.
        isUnavailable = true
    }

    override fun getTileSources(ctx: Context): List<MapLayerList.LayerListEntry>? {
        // The entry links the service's capabilities, which init() sets.
        return if (capsUrl != null && layerNames != null) {
            listOf(MapLayerList.LayerListEntry(null, capsUrl))
        } else {
            null
        }
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return if (isValidTile(tx, ty, zoomLevel)) {
            // Width and height both use rasterTileSize, which init sets from the config's tileSize
            // (256 when not given).
            val wmsUrl = urlBuilder?.tileUrl(tx, ty, zoomLevel, rasterTileSize, rasterTileSize)
            Logger.log("wmsUrl: $wmsUrl")

            wmsUrl
        } else null
    }

    override fun init(ctx: Context, initConfig: TiledMapLayer.InitConfig, errorReport: ErrorReport?) {
        // Checked before super.init, so a wrong config type throws before the base layer is set
        // up.
        if (initConfig !is WmsInitConfig) {
            throw IllegalArgumentException("initConfig must be of type WMSTCInitConfig!!")
        }

        super.init(ctx, initConfig, errorReport)

        val gmsp = initConfig.addWMSExtra
        params = gmsp
        rasterTileSize = initConfig.tileSize
        bounds = gmsp.bBox84
        val wmsConfig = WmsConfig.create(
            gmsp.wmsVersion,
            gmsp.getMapUrl,
            gmsp.crsType,
            gmsp.layerNames,
            gmsp.imgFormat,
            gmsp.styles
        )
        // transparent is not an argument of WmsConfig.create, so it is applied to the created
        // config here.
        wmsConfig.transparent = gmsp.transparent
        capsUrl = gmsp.capsUrl
        layerNames = gmsp.layerNames
        urlBuilder = WMSTileCacheSettings(wmsConfig)
        isUnavailable = false
    }

    override fun getLocalTilePath(tileX: Long, tileY: Long, zoomLevel: Int): String {
        val wmsLocalName = super.getLocalTilePath(tileX, tileY, zoomLevel)
        Logger.log("wmsLocalName: $wmsLocalName")
        return wmsLocalName
    }

    /**
     * The parent constructor receives getMapUrl as its URL, and minZoom before maxZoom, whereas
     * this constructor takes maxZoom first.
     */
    class WmsInitConfig(
        val addWMSExtra: WmsLayerParams,
        label: String,
        localCacheName: String,
        imgFileExt: String?,
        maxZoom: Int,
        minZoom: Int,
        tileSize: Int = 256,
        tiledOverlay: Boolean = false
    ) : TiledMapLayer.InitConfig(
        addWMSExtra.getMapUrl,
        label,
        localCacheName,
        imgFileExt,
        minZoom,
        maxZoom,
        tileSize,
        true,
        tiledOverlay
    )

    /**
     * layerNames is the only mutable constructor property; transparent defaults to false and is
     * set after construction because it is optional in JSON.
     */
    class WmsLayerParams(
        val wmsVersion: String,
        val crsType: Int,
        val capsUrl: String?,
        val getMapUrl: String,
        var layerNames: String,
        val styles: String,
        val imgFormat: String,
        val projBounds: BoundingBox2,
        val bBox84: BoundingBox
    ) {

        var transparent: Boolean = false

        companion object Parser {
            fun parse(jsonStr: String?): WmsLayerParams? {
                // Null input gives null, and a JSONException from malformed text or a missing or
                // mistyped value is logged and also gives null.
                return if (jsonStr == null) null else try {
                    val json = JSONObject(jsonStr)
                    // Only these five keys are checked up front. projBounds and bbox84 are read
                    // with getString, which throws JSONException when the key is absent, so their
                    // absence also leads to null.
                    if (json.has("wmsVersion") && json.has("crsType") && json.has("layerNames") && json.has("getMapUrl") &&
                        json.has("imgFormat")
                    ) {
                        val projBoundsStr = json.getString("projBounds")
                        // An unparsable projBounds string makes parse return null immediately.
                        val projBounds = BoundingBox2.parse(projBoundsStr) ?: return null
                        val wmsVersion = json.getString("wmsVersion")
                        val crsType = json.getInt("crsType")
                        // capsUrl is optional and stays null when absent, while styles falls back
                        // to an empty string.
                        val capsUrl = if (json.has("capsUrl")) json.getString("capsUrl") else null
                        val getMapUrl = json.getString("getMapUrl")
                        val layerNames = json.getString("layerNames")
                        val styles = if (json.has("styles")) json.getString("styles") else ""
                        val imgFormat = json.getString("imgFormat")
                        val bBox84 = BoundingBox.parse(json.getString("bbox84"))
                        val wmsExtra = WmsLayerParams(
                            wmsVersion,
                            crsType,
                            capsUrl,
                            getMapUrl,
                            layerNames,
                            styles,
                            imgFormat,
                            projBounds,
                            bBox84
                        )
                        if (json.has("transparent")) {
                            wmsExtra.transparent = json.getBoolean("transparent")
                        }
                        wmsExtra
                    } else null
                } catch (e: JSONException) {
                    Logger.logErrorTagged(e)
                    null
                }
            }
        }

        fun toJson(): String {
            val root = JSONObject()
            root.put("wmsVersion", wmsVersion)
            root.put("crsType", crsType)
            // capsUrl is written only when set, matching parse, which treats it as optional;
            // styles and transparent are always written.
            if (null != capsUrl) root.put("capsUrl", capsUrl)
            root.put("getMapUrl", getMapUrl)
            root.put("layerNames", layerNames)
            root.put("styles", styles)
            root.put("imgFormat", imgFormat)
            root.put("transparent", transparent)
            root.put("projBounds", projBounds.toJson())
            root.put("bbox84", bBox84.toJson())

            return root.toString()
        }
    }

}
