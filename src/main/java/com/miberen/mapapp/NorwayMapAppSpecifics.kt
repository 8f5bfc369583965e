/*
 * Supplies the Norway build's settings to the shared MapAppSpecifics base. These cover the map
 * activity to launch, the spatial reference ids, the store URI, the app component and the layer
 * definitions. It also builds a consent checker from string resources and maps tile cache keys to
 * classes. Finally, it registers the base layer and overlay classes and a maximum zoom level.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.net.Uri
import com.miberen.mapapp.layers.HistoricalMapLayer
import com.miberen.mapapp.layers.NauticalChartsRNCMapLayer
import com.miberen.mapapp.layers.NorwayBaseGrayscaleMapLayer
import com.miberen.mapapp.layers.NorwayTopoMapsLayer
import com.miberen.mapapp.layers.NorwayTopoRasterMapsLayer
import com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo
import com.miberen.mapapp.overlays.CadastreOverlay
import com.miberen.mapapp.overlays.FriluftsruterBikeOverlay
import com.miberen.mapapp.overlays.FriluftsruterCCSkiingDiffOverlay
import com.miberen.mapapp.overlays.FriluftsruterCCSkiingPrepOverlay
import com.miberen.mapapp.overlays.FriluftsruterRuterOverlay
import com.miberen.mapapp.overlays.FriluftsruterTrekkingRoutesDifficultyOverlay
import com.miberen.mapapp.overlays.FriluftsruterTrekkingRoutesTypeOverlay
import com.miberen.mapapp.overlays.NVELakeDepthsOverlays
import com.miberen.mapapp.overlays.NauticalPlacenamesOverlay
import com.miberen.mapapp.overlays.PlacenamesOverlay
import consent.LayerType
import layerdefs.ExtendedLayerDef
import layerdefs.StandardLayerDef

class NorwayMapAppSpecifics : MapAppSpecifics() {

    private val layers = listOf(StandardLayerDef(), ExtendedLayerDef())

    override val mapActivityClass: Class<*> = NorwayMapsActivity::class.java

    /**
     * The only supported SRID, which is also the default.
     */
    override val srids = arrayOf(25832)
    override val defaultSrids = arrayOf(25832)

    override val marketUri: Uri = Uri.parse("market://details?id=com.example.norway")

    /**
     * The cast throws if the instance is not an AppComponent.
     */
    override fun getAppComponent(application: Application): AppComponent =
        AppComponentImpl.getInstance(application) as AppComponent

    override fun getLayerDefs() = layers

    private var cachedSource: DefaultConsentChecker? = null
    /**
     * A new checker is built on every call while holding the lock on this object. The latest one
     * is stored in cachedSource.
     */
    override fun getConsentChecker(ctx: Context): ConsentChecker = synchronized(this) {
        DefaultConsentChecker(
            ctx,
            ctx.getString(LayerType.title),
            ctx.getString(LayerType.message)
        ).also { cachedSource = it }
    }

    /**
     * Only the two keys listed resolve to a class. Any other key returns null.
     */
    override fun getTileCacheInfoClass(key: String): Class<*>? {
        when (key) {
            "tc.mpsfrg" -> return MapsforgeTileCacheInfo::class.java
            "tc.mbtiles" -> return MBTilesTCInfo::class.java
        }
        return null
    }

    /**
     * Base map layers the app can offer. Each entry is a class, not an instance.
     */
    override val layerClasses = arrayOf(
        NorwayTopoMapsLayer::class.java,
        NorwayTopoRasterMapsLayer::class.java,
        ScandinaviaTopoTCInfo::class.java,
        NorwayBaseGrayscaleMapLayer::class.java,
        NauticalChartsRNCMapLayer::class.java,
        HistoricalMapLayer::class.java,
        AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java,
        AtlTileCacheInfo.OpenTopoMapsTileCacheInfo::class.java,
        AtlTileCacheInfo.OutdoorsTCInfo::class.java,
        AtlTileCacheInfo.OCMTCInfo::class.java,
        AtlEarthAtNightTileCacheInfo::class.java,
        AtlESRITileCacheInfo.ESTopoTC::class.java,
        AtlESRITileCacheInfo.ESStreetTC::class.java,
        AtlESRITileCacheInfo.ESSatTC::class.java,
        AtlGoogleTileCacheInfo.GRoadTC::class.java,
        AtlGoogleTileCacheInfo.GTerrTC::class.java,
        AtlGoogleTileCacheInfo.GSatTC::class.java,
        AtlBingTileCacheInfo.BRoadTC::class.java,
        AtlBingTileCacheInfo.BAerialTC::class.java
    )

    /**
     * Overlay layers the app can offer on top of a base layer.
     */
    override val overlayClasses = arrayOf(
        AtlTileCacheInfo.AtlHillshadingOverlay::class.java,
        AtlTileCacheInfo.AtlContourLinesOverlay::class.java,
        AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo::class.java,
        AtlTileCacheInfo.WaymarkedTrailsCyclingTiledOverlay::class.java,
        AtlTileCacheInfo.WaymarkedTrailsHikingTiledOverlay::class.java,
        FriluftsruterRuterOverlay::class.java,
        FriluftsruterTrekkingRoutesTypeOverlay::class.java,
        FriluftsruterTrekkingRoutesDifficultyOverlay::class.java,
        FriluftsruterBikeOverlay::class.java,
        FriluftsruterCCSkiingDiffOverlay::class.java,
        FriluftsruterCCSkiingPrepOverlay::class.java,
        CadastreOverlay::class.java,
        PlacenamesOverlay::class.java,
        NauticalPlacenamesOverlay::class.java,
        NVELakeDepthsOverlays::class.java
    )

    /**
     * Highest zoom level exposed to the shared map code.
     */
    override val maxZoom: Int = 24

}
