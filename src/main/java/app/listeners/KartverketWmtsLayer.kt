/*
 * Base for WMTS tile layers served from one fixed capabilities document; subclasses supply the
 * tile size, cache name, image extension, zoom limit and layer id. createTileSource parses that
 * document and builds a tile source for layerId in the "webmercator" matrix set. Nothing here
 * caches the result, so the document is parsed on each call. getTileSources reports the same
 * document and layer id, and createView builds the attribution panel.
 */
package app.listeners

import geo.BoundingBox
import R.AppLog
import R.HtmlTextUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.BoundsPresets
import com.miberen.mapapp.CachedTileLayer
import com.miberen.mapapp.TileSource
import com.miberen.mapapp.ViewIds
import wmts.WmtsCapabilitiesParser
import wmts.WmtsLayerInfoView
import wmts.WmtsTileSource
import wmts.WmtsTileSourceConfig

/**
 * Kartverket (Norwegian Mapping Authority) WMTS layer implementation.
 */
abstract class KartverketWmtsLayer(
    tileSize: Int,
    localCacheName: String,
    imgExt: String,
    maxZoom: Int,
    override val layerId: String,
    atlId: String
) : CachedTileLayer(tileSize, localCacheName, imgExt, maxZoom, atlId) {

    /** Bounds returned by [bounds]. */
    private var tileSource: BoundingBox = BoundsPresets.normalBounds

    private val wmtsCapabilitiesUrl =
        "https://cache.kartverket.no/v1/wmts/1.0.0/WMTSCapabilities.xml"

    /** The layer's GUID; each layer sets its own. */
    open var layerGuid: String = ""

    /**
     * Always returns a one-element list that pairs the capabilities address with layerId.
     */
    override fun getTileSources(ctx: Context): List<WmtsLayerInfoView>? {
        return listOf(WmtsLayerInfoView(wmtsCapabilitiesUrl, layerId))
    }

    /**
     * tileSource is assigned only at its declaration, so this is always
     * BoundsPresets.normalBounds.
     */
    override val bounds: BoundingBox?
        get() = tileSource

    override fun createTileSource(): TileSource? {
        try {
            val capabilities = WmtsCapabilitiesParser(
                WmtsCapabilitiesParser.ParserOptions(WmtsCapabilitiesParser.ParserOptions.Source.FromMatrixID)
            ).parse(wmtsCapabilitiesUrl)

            // A null parse result and a thrown exception end the same way: the caller receives
            // null. Only the exception is logged.
            if (capabilities == null) return null

            return WmtsTileSource(
                WmtsTileSourceConfig(capabilities, "webmercator", layerId)
            )
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            return null
        }
    }

    /**
     * Building the URL is left to the base class; each result is logged, and a null from the base
     * is logged and returned unchanged.
     */
    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? {
        val url = super.getTileUrl(x, y, zoom)
        AppLog.log("tile url: $url")
        return url
    }

    override fun createView(
        ctx: Context,
        group: ViewGroup?,
        inflater: LayoutInflater
    ): View {
        // Passing false inflates the view with group's layout parameters but leaves it unattached,
        // so the caller adds it.
        val view = inflater.inflate(AppResourceIds.attributionLayout, group, false)
        val txtAttribution = view.findViewById<TextView>(ViewIds.attribution)
        txtAttribution.text = HtmlTextUtils.fromHtml2("© kartverket.no")

        val btnLegend = view.findViewById<TextView>(ViewIds.legend)
        // The layout's legend control is always hidden for these layers.
        btnLegend.visibility = View.GONE

        return view
    }
}
