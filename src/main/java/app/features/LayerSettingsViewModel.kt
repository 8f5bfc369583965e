/*
 * Keeps the layer form as data-binding observable state and turns it into tile-cache tasks. The
 * custom setters change a field only on a real change and then notify the PropertyChangeRegistry,
 * so callbacks added through addOnPropertyChangedCallback hear of the change. termsOfUseHref
 * drives termsVisible, which in turn drives termsVisibility and termsText. applySuggestion fills
 * the form from a TileSourceConfig, and createPreviewTask, cacheLayer and buildTileUrl read it
 * back through createCacheTask or as a single tile URL. A preview file is tracked in cacheFile and
 * deleted when a new preview starts and when the view model is cleared.
 */
package app.features

import android.app.Application
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.databinding.Bindable
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.AndroidViewModel
import app.routedb.LayerManager
import com.miberen.mapapp.ArrayResIds
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.BR
import com.miberen.mapapp.ErrorReport
import com.miberen.mapapp.ModeChecker
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TiledMapLayer
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import geo.BoundingBox
import R.AppLog as ErrorLogger
import R.GeoUtils
import R.HtmlTextUtils
import geo.TileRange
import projection.DefaultSampler
import utils.StringUtils
import java.io.File

/**
 * Basic form instance data holder.
 */
class LayerSettingsViewModel(app: Application) : AndroidViewModel(app), Observable {

    /**
     * Bounding box for the layer.
     */
    var mapLayerConfig: BoundingBox? = null

    @Bindable
    var baseUrl = ""
        set(value) {
            // Writing the value a field already holds sends no notification; the same guard is
            // used by every custom setter below.
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.baseUrl)
            }
        }

    @Bindable
    var urlSuffix = ""
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.urlSuffix)
            }
        }

    @Bindable
    var layerName = ""
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.layerName)
            }
        }

    @Bindable
    var localCacheName = ""
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.localCacheName)
            }
        }

    @Bindable
    var cachable = true
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.cachable)
            }
        }

    @Bindable
    var overlay = false
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.overlay)
            }
        }

    @Bindable
    var previewEnabled = false
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.previewEnabled)
            }
        }

    /**
     * Derived only from termsVisible; the private setter keeps the two from drifting apart.
     */
    @Bindable
    var termsVisibility = View.GONE
        private set

    @Bindable
    var termsVisible = false
        set(value) {
            if (field != value) {
                field = value
                // Set before both notifications, so observers of either ID read values that agree.
                termsVisibility = if (value) View.VISIBLE else View.GONE

                notifyPropertyChanged(BR.termsVisible)
                notifyPropertyChanged(BR.termsVisibility)
            }
        }

    /**
     * Not bindable itself. A change sets termsVisible to whether the link is non-blank and signals
     * termsText; for example a blank string hides the terms but still notifies termsText.
     */
    var termsOfUseHref: String? = null
        set(value) {
            if (field != value) {
                field = value
                termsVisible = !value.isNullOrBlank()
                notifyPropertyChanged(BR.termsText)
            }
        }

    @Bindable
    var imageExtIndex = 0
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.imageExtIndex)
            }
        }

    @Bindable
    var tilingSchemeIndex = 0
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.tilingSchemeIndex)
            }
        }

    /**
     * tilingScheme and imageExtension index these arrays with the bound indices, so an index
     * outside an array's size throws when read.
     */
    private val tilingSchemes = app.applicationContext.resources.getStringArray(ArrayResIds.tilingSchemes)
    private val imageExtensions = app.applicationContext.resources.getStringArray(ArrayResIds.imageExtensions)

    val tilingScheme: String
        get() = tilingSchemes[tilingSchemeIndex]

    val imageExtension: String
        get() = imageExtensions[imageExtIndex]

    /**
     * These bindable properties use plain setters, so writing them sends no change notification.
     */
    @Bindable
    var readOnly = false

    @Bindable
    var cachingAllowed = false

    @Bindable
    var minZoom = 0

    @Bindable
    var maxZoom = 20

    /**
     * Filled by LayerPickerFragment and kept here so repeated menu taps reuse one fetched list.
     */
    var suggestions: ArrayList<TileSourceConfig>? = null

    @Bindable
    fun getTermsText(): CharSequence {
        // A null or blank link yields an empty text. Otherwise the link is embedded in an HTML
        // sentence and converted by HtmlTextUtils.fromHtml2; the inner return exits getTermsText
        // itself.
        return termsOfUseHref?.let { url ->
            if (url.isBlank()) return ""

            val html = """I accept the <a href="$url">Terms of use</a>"""
            HtmlTextUtils.fromHtml2(html)
        } ?: ""
    }

    /**
     * The tile size.
     */
    private val tileSize = 256

    /**
     * Used by buildTileUrl to find the tile under the bounding-box centre.
     */
    private val tileGrid = DefaultSampler()

    private val propertyRegistry = PropertyChangeRegistry()

    /**
     * Path of the latest preview cache; it is replaced by each createPreviewTask call.
     */
    private var cacheFile: File? = null

    override fun onCleared() {
        // Removes the last preview file when the activity-scoped view model is discarded.
        cacheFile?.also { f ->
            if (f.exists()) f.delete()
        }
        super.onCleared()
    }

    /**
     * Apply the settings from the suggestion. There are properties that will not
     * be overwritten.
     */
    fun applySuggestion(layerSuggestion: TileSourceConfig) {
        // Null url, apiKey and layerName become empty strings, providerType becomes the tiling
        // scheme index directly and transparent feeds cachable. The zoom assignments send no
        // notification. localCacheName is kept when layers is null, and imageExtIndex when the
        // format is null or not listed; readOnly, overlay and mapLayerConfig are never touched
        // here.
        baseUrl = layerSuggestion.url ?: ""
        urlSuffix = layerSuggestion.apiKey ?: ""
        tilingSchemeIndex = layerSuggestion.providerType
        minZoom = layerSuggestion.minZoom
        maxZoom = layerSuggestion.maxZoom
        layerName = layerSuggestion.layerName ?: ""
        termsOfUseHref = layerSuggestion.title
        // the server's cachingAllowed
        cachable = layerSuggestion.transparent

        layerSuggestion.layers?.also { localCacheName = it  }

        setImageExtension(layerSuggestion.format)
    }

    private fun setImageExtension(s: String?) {
        s?.let {
            // An extension not found in imageExtensions gives -1, which leaves the current
            // selection unchanged.
            val idx = imageExtensions.indexOf(it)
            if (idx != -1) {
                imageExtIndex = idx
            }
        }
    }

    /**
     * Check if there is already a local cache for the local cache name.
     */
    fun hasLocalCache(ctx: Context): Boolean {
        val cacheDir = ModeChecker.getCacheDirectory(ctx)
        val f = File(cacheDir, localCacheName)
        return f.exists()
    }

    /**
     * Checks whether [s] starts with "http", ignoring case.
     */
    fun isHttpUrl(s: String?): Boolean {
        s?.lowercase()?.also {
            return it.startsWith("http")
        }

        return false
    }

    /**
     * Caching requires a writable form, allowed caching and a name. A cachable layer
     * also needs a localCacheName.
     */
    fun canCache(): Boolean = (!readOnly && cachingAllowed && layerName.isNotBlank()
            && (!cachable || localCacheName.isNotBlank()))

    /**
     * Create the preview task.
     */
    fun createPreviewTask(ctx: Context): Pair<CustomTileCacheInfo?, ErrorReport> {
        // The previous preview file is deleted first. The new one is named after the current time
        // in milliseconds and built with the fixed layer name "test", ".png" and cachable set to
        // true.
        cacheFile?.also { f ->
            if (f.exists()) f.delete()
        }

        val ts = System.currentTimeMillis().toString()
        val cacheDir = ModeChecker.getCacheDirectory(ctx)
        // Assigned before the task exists, so onCleared or the next preview deletes this path
        // whether or not anything was written to it.
        cacheFile = File(cacheDir, ts)

        val tt = createCacheTask(ctx, tilingScheme, baseUrl, urlSuffix, "test", ts, ".png",
                mapLayerConfig, minZoom, maxZoom, true)

        // The ErrorReport filled during init is returned beside the cache info for the caller to
        // inspect.
        return tt
    }

    /**
     * Create and return the cache [File] instance.
     */
    fun getCacheFile(ctx: Context): File {
        // Resolves the same path that hasLocalCache checks for the current localCacheName.
        val cacheDir = ModeChecker.getCacheDirectory(ctx)
        return File(cacheDir, localCacheName)
    }

    /**
     * Cache the layer and references from the input form. Depending on the selected options a cache task will be created.
     */
    fun cacheLayer(ctx: Context): Boolean {
        // Returns false before any work when canCache rejects the form; in that case no toast is
        // shown.
        if (!canCache()) return false

        val task = createCacheTask(ctx, tilingScheme, baseUrl, urlSuffix, layerName, localCacheName, imageExtension,
                mapLayerConfig, minZoom, maxZoom, cachable, overlay)

        val cacheInfo = task.first ?: return false
        try {
            val layerManager = LayerManager.getInstance(ctx)
            val tml = layerManager.createCache(ctx, cacheInfo, cachable, overlay, mapLayerConfig)
            // A null result from createCache falls through to false without a toast. Otherwise the
            // layer's id, a title formatted from its label and the bounding box go to
            // BaseMapActivity.notifyLayerAdded before the success toast.
            tml?.apply {
                val title = ctx.getString(ResourceIds.layerTitleFormat, label)

                val layerInfo = BaseMapActivity.LayerInfo(id, title, mapLayerConfig)

                BaseMapActivity.notifyLayerAdded(layerInfo)

                Toast.makeText(ctx, ResourceIds.layerCreated, Toast.LENGTH_SHORT).show()
                return true
            }
        } catch (e: Exception) {
            // Any exception from the layer manager is logged and toasted, and the method returns
            // false.
            ErrorLogger.logError(e)
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }

        return false
    }

    /**
     * Fix name/localCacheName from [baseUrl]
     */
    fun fixNameFromBaseUrl() {
        // Only blank fields are filled, so values the user typed survive. localCacheName is
        // derived from layerName after layerName may have just been set from the last path segment
        // of the URL.
        val url = baseUrl
        if (url.isBlank()) return

        val parts = StringUtils.split(url, "/")
        if (parts.isNotEmpty()) {
            if (layerName.isBlank()) {
                var n = parts.last()
                n = StringUtils.stripExtension(n)
                layerName = n
            }

            if (localCacheName.isBlank()) {
                localCacheName = sanitizeName(layerName)
            }
        }
    }

    private fun sanitizeName(s: String): String {
        // Drops spaces and underscores only; for example "My Map_2" becomes "MyMap2", while other
        // characters are kept.
        return s.replace(" ", "").replace("_", "")
    }

    /**
     * Text dump of the current settings, used for the debug info.
     */
    override fun toString(): String {
        // This dump is what the fragment's Info item shows; reading tilingScheme and
        // imageExtension throws if an index is out of range.
        var s = ""
        s += "BaseURL: ${baseUrl}\n"
        s += "urlSuffix: ${urlSuffix}\n"
        s += "tilingScheme: ${tilingScheme}\n"
        s += "zoom: $minZoom - $maxZoom\n"
        s += "Name: $layerName\n"
        s += "LocalCacheName: $localCacheName\n"
        s += "imgExtension: $imageExtension\n"
        s += "cachable: $cachable\n"
        s += "overlay: $overlay\n"
        return s
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        propertyRegistry.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        propertyRegistry.remove(callback)
    }

    private fun notifyPropertyChanged(fieldId: Int) {
        // The change argument is always null; observers receive only the field ID.
        propertyRegistry.notifyCallbacks(this, fieldId, null)
    }

    /**
     * Build a very simple tile URL that is valid for the whole screen for the [TiledMapLayer]
     */
    fun buildTileUrl(ctx: Context, tcInfo: TiledMapLayer): String? {
        // Without a configured bounding box the default box is used, so a URL can be built before
        // the user picks an area.
        val bbox = mapLayerConfig ?: BoundingBox.defaultBox()

        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val display = wm.defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)

        val displayHeight = displayMetrics.heightPixels
        val displayWidth = displayMetrics.widthPixels
        // The smaller display side is used for both fit dimensions; for example a 1080 by 2280
        // display fits into 1080 by 1080. If findZoomLevel returns 3 while minZoom is 5, z becomes
        // 5.
        val smallestScreenDim = displayHeight.coerceAtMost(displayWidth)

        // zoom level fitting the bbox into the smallest screen dimension, at least minZoom
        val z = GeoUtils.findZoomLevel(bbox, smallestScreenDim, smallestScreenDim, 1f, maxZoom, tileSize)
                .coerceAtLeast(minZoom)

        val c = bbox.center()
        // The tile that contains the box centre at zoom z is passed to the layer, which builds the
        // URL for that tile.
        val tile = tileGrid.lonLatToTile(c.longitude, c.latitude, z, tileSize, TileRange(), true)
        val src = tcInfo.getTileUrl(tile.x, tile.y, z)

        return src
    }

    private fun createCacheTask(ctx: Context, tilingSchemeName: String, baseUrl: String, urlSuffix: String, layerName: String,
                                localCacheName: String, imageExtension: String, mapLayerConfig: BoundingBox?,
                                minZoomLevel: Int, maxZoomLevel: Int, cachable: Boolean, overlay: Boolean = false): Pair<CustomTileCacheInfo?, ErrorReport> {

        // When the form's selected tiling scheme is "Bing", a minimum zoom below 1 is raised to 1,
        // so 0 becomes 1.
        @Suppress("SpellCheckingInspection")
        val zoomMin = if (tilingScheme == "Bing" && minZoomLevel < 1) 1 else minZoomLevel

        val cacheInfo = CustomTileCacheInfo()
        val cfg = CustomTileCacheInfo.Config(tilingSchemeName, baseUrl, urlSuffix, layerName, localCacheName,
                imageExtension, mapLayerConfig, zoomMin, maxZoomLevel, tileSize, cachable, overlay)
        val errorReport = ErrorReport()
        // The errorReport is handed to init and returned with cacheInfo, which is never null here
        // even though the return type allows it.
        cacheInfo.init(ctx, cfg, errorReport)

        return Pair(cacheInfo, errorReport)
    }
}
