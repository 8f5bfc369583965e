/*
 * Builds Google tile URLs for road, satellite and terrain layers, which differ only in cache name,
 * file extension, zoom limit, id, initial attribution and whether a language parameter is sent.
 * The base URL comes from the shared URL helper, and getTileUrl appends the tile coordinates to
 * it. Each layer reports itself as uncacheable and inflates a layout-based attribution view.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import res.ExportStrings
import java.util.Locale

/**
 * Interface to Google map tiles.
 */
abstract class AtlGoogleTileCacheInfo
    (nameResId: Int, localCacheName: String, imgFileExt: String, maxZoomLevel: Int, atlId: String, private var version: String?, private val useLanguageParam: Boolean) :
    AtlTileCacheInfo(nameResId, localCacheName, imgFileExt, maxZoomLevel, false, atlId) {

    private val uncacheable = true

    // Read once per instance from the default locale, so a later change of locale does not reach
    // the URLs.
    private val language = Locale.getDefault().language

    override val isUncacheable: Boolean
        get() = uncacheable

    override fun setAttribution(attribution: String?) {
        version = attribution
    }

    override fun getAttributionText() = version

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        // Returns null until the helper knows a base URL. The query is appended with no separator,
        // so the base must already end where a parameter can start; for x=3, y=5, z=4 it appends
        // "x=3&y=5&z=4", then "&hl=en" for an English locale when enabled.
        val sb = StringBuilder(urlHelper.baseUrl ?: return null)
        sb.append("x=" + tx + "&y=" + ty + "&z=" + zoomLevel)

        if (useLanguageParam) sb.append("&hl=$language")

        return sb.toString()
    }

    override fun createView(ctx: Context, parent: ViewGroup?, inflaterArg: LayoutInflater): View {
        return GoogleAttributionView().inflateAttribution(ctx, parent, inflaterArg)
    }

    class GRoadTC : AtlGoogleTileCacheInfo(ExportStrings.layer_google_road, "groad", ".png", 17, "grd", "705a0177-df9c-444a-b842-ad8fe5d67daa", true)

    class GSatTC : AtlGoogleTileCacheInfo(ExportStrings.layer_google_satellite, "gsat", ".jpeg", 19, "gst", "15f73a31-979b-48c5-b632-97afb94c182b", false)

    class GTerrTC : AtlGoogleTileCacheInfo(ExportStrings.layer_google_terrain, "gterrain", ".jpg", 15, "gtr", "757ab9de-1c84-4e52-b988-adadeb26a85d", true)

    /**
     * Encapsulates all code referencing the layout.
     */
    class GoogleAttributionView {
        /**
         * The view is not attached to parent; parent only supplies layout parameters.
         */
        fun inflateAttribution(ctx: Context, parent: ViewGroup?, inflaterArg: LayoutInflater): View {
            return inflaterArg.inflate(AppLayouts.google_attribution_view, parent, false)
        }
    }
}
