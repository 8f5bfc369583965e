/*
 * Shows a Mapsforge .map file as a tile layer that is rendered on the device rather than
 * downloaded. init must run first: it takes the map file from the init config and builds a render
 * config with the chosen theme, and createTileLayer checks both before it lazily builds a single
 * MapsforgeRenderLayer from them. createConfigView links the render config back to that layer, so
 * a newly created config re-initialises it and is passed on to the outer listener.
 * createMapFileSource reads only the file header, through a private helper that reports bounds,
 * title and a status.
 */
package com.miberen.mapapp.mapsforge

import geo.BoundingBox
import R.AppLog
import reader.MapFileReader
import header.MapFileHeaderInfo
import render.MapsforgeRenderConfig
import render.MapsforgeRenderLayer

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.miberen.mapapp.ErrorReport
import com.miberen.mapapp.MapConfig
import com.miberen.mapapp.MapFileSource
import com.miberen.mapapp.ProjectionRegistry
import com.miberen.mapapp.TileLayerBase
import com.miberen.mapapp.TileLayerSource
import com.miberen.mapapp.TileSourceProvider
import com.miberen.mapapp.TiledMapLayer

import java.io.File

/**
 * Tile-cache-info for Mapsforge Tilecache.
 *
 */
class MapsforgeTileCacheInfo(
) : TileLayerBase() {

    /**
     * Built on the first createTileLayer call and reused after that; it stays null if construction
     * failed.
     */
    private var renderLayer: TileLayerSource? = null
    private var renderConfig: MapsforgeRenderConfig? = null

    private var mapFile: File? = null

    override var tileExtension: String = ".png"
    override val fileExtensions: Array<String> = arrayOf(".map")
    override val layerName: String = "Mapsforge"

    init {
        isPreload = true
    }

    override fun createTileLayer(ctx: Context): TileLayerSource? {
        checkNotNull(sourceFile) { "map file is null!!" }
        checkNotNull(renderConfig) { "renderConfig is null!!" }

        // If the constructor throws, the error is logged and null is returned, and the next call
        // tries again because the field is still null.
        if (renderLayer == null) {
            try {
                renderLayer = MapsforgeRenderLayer(ctx, sourceFile!!, renderConfig!!)
            } catch (e: Exception) {
                AppLog.logErrorTagged(e)
            }
        }
        return renderLayer
    }

    /**
     * Falls back to an empty box when nothing is cached, and the setter discards any value it is
     * given.
     */
    override var bounds: BoundingBox
        get() = cachedBounds ?: BoundingBox.empty()
        set(value) {
            // bounds are fixed for this layer
        }

    override fun createConfigView(activity: Activity, inflater: LayoutInflater): View? {
        renderConfig?.addConfigListener(object : MapConfig.ConfigListener {
            override fun onConfigCreated(ctx: Context, configNameSuggestion: String) {
                // Nothing happens before createTileLayer has produced a layer; otherwise the id is
                // renewed and the existing layer is re-initialised in place before the outer
                // listener is told.
                if (renderLayer != null) {
                    id = System.currentTimeMillis()
                    renderLayer!!.init(ctx, renderConfig!!)
                    configListener?.onConfigCreated(ctx, configNameSuggestion)
                }
            }

            override fun onError(errMsg: String) {
            }
        })
        // Returns null if init has not run, since renderConfig is only set there.
        return renderConfig?.createView(activity, inflater)
    }

    override fun getConfig() = renderConfig

    override fun init(
        ctx: Context,
        initConfig: TiledMapLayer.InitConfig,
        errorReport: ErrorReport?
    ) {
        super.init(ctx, initConfig, errorReport)

        // Throws ClassCastException for any other config type; after this line initConfig is
        // smart-cast and mapFile and renderThemeName can be read.
        initConfig as TileLayerBase.MapFileInitConfig

        maxZoomLevel = 0
        sourceFile = initConfig.mapFile
        // Each init builds a new render config, which replaces the old one.
        renderConfig = MapsforgeRenderConfig(ctx).apply {
            setRenderTheme(initConfig.renderThemeName)
        }
    }

    override fun createMapFileSource(
        ctx: Context,
        mapFile: File,
        projectionRegistry: ProjectionRegistry
    ): MapFileSource {
        return MapFileInfo(mapFile)
    }

    /**
     * Little helper class reading Mapsforge Map File.
     */
    private class MapFileInfo(mapFile: File) : MapFileSource() {

        private var mapFileHeader: MapFileHeaderInfo? = null
        private val fileStatus: TileSourceProvider.TileSourceOption

        /**
         * Sets the status once: a readable header gives the default option, a null header gives
         * false with the file path, and any exception, including the checks in readMapFileHeader,
         * gives false with its message.
         */
        init {
            fileStatus = try {
                val mfh = readMapFileHeader(mapFile)
                mapFileHeader = mfh
                if (mfh == null) {
                    TileSourceProvider.TileSourceOption(
                        false, "File info can not be read: ${mapFile.absolutePath}"
                    )
                } else {
                    TileSourceProvider.TileSourceOption()
                }
            } catch (e: Exception) {
                TileSourceProvider.TileSourceOption(false, e.message)
            }
        }

        private fun readMapFileHeader(mapFile: File?): MapFileHeaderInfo? {
            if (mapFile == null) {
                throw IllegalArgumentException("Map file must not be null !!")
            }

            // Rejects directories and missing paths before MapFileReader opens the file.
            if (!mapFile.isFile || !mapFile.exists()) {
                throw IllegalArgumentException("Map file is not a file or does not exist !!")
            }

            return MapFileReader(mapFile).readHeader()
        }

        /**
         * Fixed at 12 and not taken from the header.
         */
        override fun getMaxZoom(): Int {
            return 12
        }

        override fun getBounds(): BoundingBox? {
            // Returns null until a header has been read. Coordinates are copied in north (maxLat), east (maxLon),
            // south (minLat), west (minLon) order.
            return mapFileHeader?.let {
                val bbox = it.boundingBox
                BoundingBox(bbox.maxLat, bbox.maxLon, bbox.minLat, bbox.minLon)
            }
        }

        override fun getTitle(): String? {
            return mapFileHeader?.title
        }

        override fun getStatus(): TileSourceProvider.TileSourceOption {
            return fileStatus
        }
    }
}
