/*
 * Holds Compose state for showing features from a file on a map. loadFeatures reads the file off
 * the main thread and publishes counts and per-kind flags. It also publishes a map layer, center
 * and zoom, and keeps the collection. renderOverlay then draws that collection through a single
 * reused overlay. The per-kind flags decide which kinds are drawn and which features
 * selectedFeatures returns, and updateHasContent has to be called after they change. Until a load
 * succeeds, renderOverlay does nothing and selectedFeatures returns an empty collection.
 */
package app.features

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import app.detail.GeoJsonReader
import feature.FeatureCollection
import feature.Resources2
import feature.ValueUnits
import app.listeners.GeoDataOverlay
import jpc.MapConfig
import app.routedb.LayerLookup
import app.routedb.LayerManager
import R.FileUtils
import R.GeoUtils
import app.util.ScreenUtils
import com.miberen.mapapp.AtlTileCacheInfo
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ResourceIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

class FeatureOverlayViewModel : ViewModel() {
    private var features: FeatureCollection? = null
    private var renderer: GeoDataOverlay? = null

    val statusMessage = mutableStateOf<String?>(null)
    val layerState = mutableStateOf<MapConfig?>(null)
    val hasContent = mutableStateOf(false)
    val pointCount = mutableIntStateOf(0)
    val hasPoints = mutableStateOf(false)
    val lineCount = mutableIntStateOf(0)
    val hasLines = mutableStateOf(false)
    val polygonCount = mutableIntStateOf(0)
    val hasPolygons = mutableStateOf(false)
    val fileName = mutableStateOf("")

    /**
     * The first call adds a new overlay to mapView and caches it. Later calls reset and return the
     * cached one, so the map never gets a second overlay from this model.
     */
    private fun getOrCreateRenderer(context: Context, mapView: MapView): GeoDataOverlay {
        return renderer?.also { it.reset() } ?: GeoDataOverlay(context).also {
            mapView.addOverlay(it)
            renderer = it
        }
    }

    fun renderOverlay(ctx: Context, mapView: MapView) {
        features?.let {
            getOrCreateRenderer(ctx, mapView).apply {
                setData(it)
                setDrawPoints(hasPoints.value)
                // Labels follow the point toggle, so hiding points also hides their labels.
                setDrawLabels(hasPoints.value)
                setDrawLines(hasLines.value)
                setDrawAreas(hasPolygons.value)
            }
            mapView.redraw()
        }
    }

    fun updateHasContent() {
        // True when at least one feature kind is switched on, e.g. only lines on still gives true.
        hasContent.value = hasPoints.value || hasLines.value || hasPolygons.value
    }

    /** The loaded features of the kinds that are switched on. */
    fun selectedFeatures(): FeatureCollection = FeatureCollection().also { out ->
        features?.features()?.filter {
            // Any type other than POINT and LINE_STRING falls to the polygon toggle.
            when (ValueUnits.typeOf(it)) {
                Resources2.POINT -> hasPoints.value
                Resources2.LINE_STRING -> hasLines.value
                else -> hasPolygons.value
            }
        }?.forEach(out::add)
    }

    fun loadFeatures(ctx: Context, uri: Uri) {
        viewModelScope.launch {
            val featureReader = GeoJsonReader(ctx)
            val fc = withContext(Dispatchers.IO) {
                featureReader.load(ctx, uri, null)
            }
            // A null result only sets the message and leaves counts, flags and previously loaded
            // features as they were.
            if (fc == null) {
                statusMessage.value = "No features found."
            } else {
                pointCount.intValue = fc.points().size
                hasPoints.value = fc.points().isNotEmpty()
                lineCount.intValue = fc.lines().size
                hasLines.value = fc.lines().isNotEmpty()
                polygonCount.intValue = fc.polygons().size
                hasPolygons.value = fc.polygons().isNotEmpty()
                updateHasContent()

                val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
                // -1 stands for no stored choice. When the lookup finds no layer, the OSM Mapnik
                // tile cache is used instead.
                val layerId = prefs.getLong("map.layer.id", -1L)
                val layerMgr = LayerManager.getInstance(ctx)
                val layer = layerMgr.findLayer(ctx, LayerLookup.ById(layerId))
                    ?: AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo()
                val bbox = fc.boundingBox()
                val defaultMapSize = ScreenUtils.getDisplayRect(ctx)
                // The smaller screen side is used for both dimensions, so the bounding box fits a
                // square. For example, a 1080 by 2340 display gives 1080.
                val minSize = min(defaultMapSize.height(), defaultMapSize.width())
                val zoom = GeoUtils.findZoomLevel(bbox, minSize, minSize)
                val mapCenter = bbox.center()
                layerState.value = MapConfig(layer, mapCenter, zoom).also { cfg -> cfg.zoomControlsVisible = true }
                features = fc

                val displayName = FileUtils.getDisplayName(ctx, uri)
                when {
                    // Falls back to the localized unnamed string when the URI has no display name.
                    displayName != null -> fileName.value = displayName
                    else -> fileName.value = ctx.getString(ResourceIds.unnamed)
                }
            }
        }
    }
}
