/*
 * Holds the base class for tile layers whose download URL is resolved by a TileUrlHelper keyed by
 * an id, plus the concrete layers built on it. The helper supplies a base URL, or the fallback
 * given at construction; createTileSource turns that into a TileSource, refreshSource and onError
 * rebuild it, and getTileUrl delegates to whichever source is current, returning null while none
 * exists. Subclasses swap in a template source, append the file extension to URLs or replace the
 * attribution view, and each keeps its own attribution string that setAttribution overwrites.
 */
package com.miberen.mapapp

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.featureinfo.FeatureInfoRequest
import app.featureinfo.TagQueryRequest
import res.ExportStrings
import tilesource.TemplateTileSource
import R.AppLog
import R.HtmlTextUtils

/**
 * Primary constructor; every layer uses 256-pixel tiles and an empty first argument to
 * TiledMapLayer, and fallbackBaseUrl goes both to the helper and to createTileSource.
 */
abstract class AtlTileCacheInfo(nameResId: Int, localCacheName: String, imgFileExt: String, maxZoomLevel: Int, debugLayer: Boolean, isOverlay: Boolean, open val atlId: String, private val fallbackBaseUrl: String?) :
    TiledMapLayer("", nameResId, localCacheName, imgFileExt, maxZoomLevel, 256, debugLayer, isOverlay),
    TileCacheLayer {

    /**
     * Shortcut for non-overlay layers with debugLayer set to true; it routes through the next
     * constructor, which fixes isOverlay to false.
     */
    constructor(nameResId: Int, localCacheName: String, imgFileExt: String, maxZoomLevel: Int, atlId: String, fallbackBaseUrl: String?) :
        this(nameResId, localCacheName, imgFileExt, maxZoomLevel, true, atlId, fallbackBaseUrl)

    /**
     * Non-overlay layers with a chosen debugLayer flag; fallbackBaseUrl defaults to null, so such
     * layers rely on the helper alone.
     */
    constructor(nameResId: Int, localCacheName: String, imgFileExt: String, maxZoomLevel: Int, debugLayer: Boolean, atlId: String, fallbackBaseUrl: String? = null) :
        this(nameResId, localCacheName, imgFileExt, maxZoomLevel, debugLayer, false, atlId, fallbackBaseUrl)

    /**
     * Source used by getTileUrl; null until refreshSource or onError builds one, and set back to
     * null when a rebuild finds no URL.
     */
    var tileSource: TileSource? = null

    protected open fun createTileSource(): TileSource? {
        // The helper's URL wins; the fallback is used only when the helper has none, and with
        // neither no source is built and null is returned after logging.
        val url = urlHelper.baseUrl ?: fallbackBaseUrl
        if (url != null) {
            return TileSources.createTileSource("osm", url)
        }
        AppLog.debug("AtlTileCacheInfo: baseURL is null !!!")
        return null
    }

    /**
     * Supplies the base URL read by createTileSource and the lookup state reported by
     * isLookingUpSource.
     */
    protected val urlHelper = TileUrlHelper(this, this.atlId, fallbackBaseUrl)

    private var initialized = true

    override val isLookingUpSource: Boolean
        get() = urlHelper.isLookingUpSource

    /**
     * Returns an empty string when getTileFilePath yields null, so callers get a path string in
     * every case.
     */
    override fun getLocalTilePath(tx: Long, ty: Long, zoomLevel: Int) =
        getTileFilePath(tx, ty, zoomLevel) ?: ""


    /**
     * errMsg is not used; the source is rebuilt only when the helper holds a non-blank base URL,
     * so an error before the lookup ends leaves tileSource as it was.
     */
    override fun onError(errMsg: String) {
        urlHelper.baseUrl?.let {
            if (it.isNotBlank()) tileSource = createTileSource()
        }
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int) = tileSource?.getTileUrl(tx, ty, zoomLevel)

    /**
     * Lets the url helper collect the missing information needed to download the tiles.
     */
    override fun requestTiles(ctx: Context, callback: TiledMapLayer.ErrorListener): Boolean = urlHelper.requestTiles(ctx, callback)

    /**
     * Rebuilds unconditionally, so in the base class the source becomes null when no URL is
     * available.
     */
    override fun refreshSource() {
        tileSource = createTileSource()
    }

    /**
     * OpenTopoMap layer: builds a template source from the helper's URL with a .png suffix and
     * offers one about-link entry built from its cache spec.
     */
    class OpenTopoMapsTileCacheInfo : AtlTileCacheInfo(ExportStrings.layer_opentopomap, "OpenTopoMap", ".png", 15, "otm",
        "https://tile.opentopomap.org/") {
        private var version: String? = "826de579-6bfb-4d17-997d-fcf120b809c2"

        override fun getTileSources(ctx: Context) =
            listOf(MapLayerList.AboutLink(getCacheSpec(ctx), "https://opentopomap.org/about#verwendung"))

        /**
         * Reads the helper's URL directly and does not consult the fallback URL passed to the
         * constructor.
         */
        override fun createTileSource(): TileSource? {
            return TemplateTileSource(urlHelper.baseUrl!!, ".png")
        }

        override fun setAttribution(attribution: String?) {
            version = attribution
        }

        override fun getAttributionText(): String? {
            return version
        }

        override fun getCacheSpec(ctx: Context) = TiledMapLayer.CacheSpec(ExportStrings.attribution_opentopomap)
    }

    /**
     * OpenSeaMap seamark layer, built through the non-overlay constructor and then changed in
     * init.
     */
    class AtlOpenSeaMapTiledOverlayCacheInfo : AtlTileCacheInfo(ExportStrings.layer_openseamap, "OpenSeaMap", ".png", 17, true, "oseam",
        "https://tiles.openseamap.org/seamark/") {

        private var version: String? = "81542d00-ac56-4695-9810-cbbde86d1d68"

        /**
         * Runs after the superclass constructor, so it replaces the zoom limit of 17 passed above
         * with 11 and turns the layer into an overlay, which the chosen constructor had set to
         * false.
         */
        init {
            maxZoomLevel = 11
            isOverlay = true
        }

        override fun getTileSources(ctx: Context) = listOf(MapLayerList.LegendLink("http://map.openseamap.org/legend.php?page=harbour"))

        override fun setAttribution(attribution: String?) {
            version = attribution
        }

        override fun getAttributionText() = version

        /**
         * Appends the image extension to the source URL, so a URL ending in "/tile" becomes
         * "/tile.png"; a null source URL stays null.
         */
        override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
            val url = super.getTileUrl(tx, ty, zoomLevel) ?: return null
            return "$url$imageFileExt"
        }
    }

    /**
     * Non-overlay layer with no fallback URL, so its tiles depend on the helper finding a base
     * URL; attribution comes from a list entry and a custom view.
     */
    class AtlOSMMapnikTileCacheInfo : AtlTileCacheInfo(ExportStrings.layer_osm_mapnik, "OsmMapnik", ".png", 18, true, false, atlId = "osm", fallbackBaseUrl = null) {

        override fun getTileSources(ctx: Context) = AttributionProvider().buildAttributions(ctx)

        private var version: String? = "0db817f1-0e3d-4696-a3e3-afefcfaacfc0"

        override fun setAttribution(attribution: String?) {
            version = attribution
        }

        override fun getAttributionText() = version

        override fun createView(ctx: Context, parent: ViewGroup?, inflaterArg: LayoutInflater): View {
            return AttributionView().inflateAttribution(ctx, parent, inflaterArg)
        }

        class AttributionProvider {
            fun buildAttributions(ctx: Context) = listOf(MapLayerList.Attribution(ctx.getString(ExportStrings.html_osm), "https://openstreetmap.org/copyright"))

        }


        /**
         * Encapsulates all code referencing the layout.
         */
        class AttributionView {
            fun inflateAttribution(ctx: Context, parent: ViewGroup?, inflaterArg: LayoutInflater): View {

                val view = inflaterArg.inflate(AppLayouts.attribution_view, parent, false)

                (view.findViewById<View>(AppResourceIds.copyright_text) as TextView).text = "© OpenStreetMap"
                val tv = view.findViewById<View>(AppResourceIds.terms_link) as TextView
                tv.text = HtmlTextUtils.fromHtml2("<a href=\"https://openstreetmap.org/copyright\">(Terms)</a>")
                tv.isClickable = true
                // Without LinkMovementMethod the anchor in the HTML text would render but not
                // respond to taps; isClickable alone does not open it.
                tv.movementMethod = LinkMovementMethod.getInstance()
                return view
            }
        }

        companion object {
            const val MAX_OVERZOOM = 8
        }
    }

    /**
     * Hiking overlay using the shared attributed-overlay setup, with the hiking tile server as
     * fallback URL.
     */
    class WaymarkedTrailsHikingTiledOverlay : AttributedTiledOverlay(ExportStrings.layer_waymarked_hiking, "WaymarkedTrailsHiking", 18, "wmkdt_h",
        "d6a24c75-a74e-4228-9b9c-0688d72f6c1d", "https://tile.waymarkedtrails.org/hiking/") {
        override fun getTileSources(ctx: Context) =
            listOf(MapLayerList.Attribution(ctx.getString(ExportStrings.description_waymarked_hiking_trails), "https://www.waymarkedtrails.org"))
    }

    class WaymarkedTrailsCyclingTiledOverlay : AttributedTiledOverlay(ExportStrings.layer_waymarked_cycling, "WaymarkedTrailsBike", 18, "wmkdt_b",
        "90adb44d-2b82-498e-9a62-c0392f688555", "https://tile.waymarkedtrails.org/cycling/") {
        /**
         * Built once at construction from the layer's label text with the biking-trail tag, and
         * returned on every read of featureInfoRequest.
         */
        private val overlaySource: FeatureInfoRequest = TagQueryRequest(labelText, "bikingtrail")

        override fun getTileSources(ctx: Context) =
            listOf(MapLayerList.Attribution(ctx.getString(ExportStrings.description_waymarked_biking_trails), "https://www.waymarkedtrails.org"))

        override val featureInfoRequest: FeatureInfoRequest get() = overlaySource
    }

    class AtlContourLinesOverlay : AtlTileCacheInfo(
        ExportStrings.layer_contour_lines, "olConourLines", ".png", 14, isOverlay = true, debugLayer = true, atlId = "atlOlCl", fallbackBaseUrl = null,
    ) {
        private var version: String? = "5fbe7005-ea58-4876-8d64-7d39d04c66d6"

        /**
         * Runs after construction, lowering the zoom limit of 14 passed above to 9.
         */
        init {
            maxZoomLevel = 9
        }

        override fun setAttribution(attribution: String?) {
            version = attribution
        }

        override fun getAttributionText() = version
    }

    /**
     * Positional flags make this both a debug layer and an overlay; with no fallback URL it
     * depends on the helper's base URL.
     */
    class AtlHillshadingOverlay : AtlTileCacheInfo(ExportStrings.layer_hillshading, "HillshadingV3", ".png", 15, true, true, atlId = "atlhll", fallbackBaseUrl = null) {

        private var version: String? = "6e90d392-5a6a-45d2-9b7d-65b305f5798c"

        override fun setAttribution(attribution: String?) {
            version = attribution
        }

        override fun getAttributionText() = version
    }


    /**
     * Shared base for PNG overlays that always have a fallback URL: tile URLs get the extension
     * appended, and the attribution view shows one linked credit line and hides the terms label.
     */
    abstract class AttributedTiledOverlay(nameResId: Int, localCacheName: String, maxZoomLevel: Int,
        atlId: String,
        private var version: String?,
        fallbackBaseUrl: String) : AtlTileCacheInfo(nameResId = nameResId,
        localCacheName = localCacheName,
        imgFileExt = ".png",
        maxZoomLevel = maxZoomLevel,
        debugLayer = true,
        isOverlay = true,
        atlId = atlId,
        fallbackBaseUrl = fallbackBaseUrl) {

        override fun setAttribution(attribution: String?) {
            version = attribution
        }

        override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
            val url = super.getTileUrl(tx, ty, zoomLevel) ?: return null
            return "$url$imageFileExt"
        }

        override fun getAttributionText() = version

        override fun createView(ctx: Context, parent: ViewGroup?, inflaterArg: LayoutInflater): View {
            val view = inflaterArg.inflate(AppLayouts.attribution_view, parent, false)

            (view.findViewById<View>(AppResourceIds.copyright_text) as TextView).text =
                HtmlTextUtils.fromHtml2("<a href=\"https://cycling.waymarkedtrails.org/help/legal\">©waymarkedtrails.org, OpenStreetMap contributors, CC by-SA 3.0</a>")

            (view.findViewById<View>(AppResourceIds.terms_link) as TextView).visibility = View.GONE
            return view
        }
    }

    /**
     * Base for non-overlay PNG layers whose source is a template built from the helper's base URL
     * together with serviceKey; the constructor's attribution seeds a private version that the
     * subclasses below shadow with their own.
     */
    abstract class FallbackUrlTileCacheInfo protected constructor(nameResId: Int, localCacheName: String, maxZoomLevel: Int, atlId: String, attribution: String?,
        fallbackUrl: String)
        : AtlTileCacheInfo(nameResId, localCacheName, ".png", maxZoomLevel, true, false, atlId, fallbackUrl) {

        private var version = attribution

        /**
         * The elvis branch builds and at once invokes a lambda so it can log before yielding null;
         * the fallback URL is not consulted here, only the helper's URL.
         */
        override fun createTileSource(): TileSource? =
            urlHelper.baseUrl?.let {
                TemplateTileSource(it, serviceKey)
            } ?: {
                AppLog.debug("AtlTileCacheInfo: baseURL is null !!!")
                null
            }()

        /**
         * Decoded on every read; if decoding throws, the exception is logged and an empty string
         * is returned instead.
         */
        private val serviceKey: String
            get() {
                try {
                    return Base64Encoder.decode("WB8HEVAIBgYCExZURQtQEwtZTl0NEl4IQgkPRw1YTlhZQltaR1cPQQwNFwo=", "void")!!
                } catch (b64: Base64Encoder.Base64Exception) {
                    AppLog.logErrorTagged(b64)
                }

                return ""
            }
    }

    /**
     * Cycle layer on the Thunderforest cycle tiles; its own version field replaces the base's for
     * setAttribution and getAttributionText.
     */
    class OCMTCInfo : FallbackUrlTileCacheInfo(ExportStrings.layer_opencycle, "OpenCycle", 18, "tfOcm", "6a73b6a7-f74a-494e-9d27-3e76ce1e7bf8", "https://tile.thunderforest.com/cycle") {
        private var version: String? = "706b027c-e80f-4b68-855f-3e4df994c04c"

        override fun getTileSources(ctx: Context) = listOf(MapLayerList.Attribution(ctx.getString(ExportStrings.tf_maxZoom_description)))

        override fun setAttribution(attribution: String?) {
            version = attribution
        }

        override fun getAttributionText() = version
    }

    /**
     * Outdoors layer on the Thunderforest outdoors tiles, set up like the cycle layer with its own
     * attribution text.
     */
    class OutdoorsTCInfo : FallbackUrlTileCacheInfo(ExportStrings.layer_tf_outdoors, "TfOutdoors", 18, "tfOutd", "929aa626-507f-44b3-8067-77c82fd803c6", "https://tile.thunderforest.com/outdoors") {
        private var version: String? = "c18a1c99-aef6-4a1c-99f7-3332e5c933ec"

        override fun getTileSources(ctx: Context) = listOf(MapLayerList.Attribution(ctx.getString(ExportStrings.tf_outdoors_description)))

        override fun setAttribution(attribution: String?) {
            version = attribution
        }

        override fun getAttributionText() = version
    }

    /**
     * Passes zero and empty values for the name, cache name, zoom limit, id and fallback URL, and
     * a null attribution.
     */
    abstract class DefaultTileCacheInfo protected constructor() : FallbackUrlTileCacheInfo(0, "", 0, "", null, "")

}
