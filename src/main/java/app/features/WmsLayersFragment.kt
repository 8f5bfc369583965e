/*
 * Lets the user tick zero or more layers from a parsed WMS capabilities document and previews the
 * ticked layers as tiles on a child map. When the page is entered, onEnter fills the projection
 * and format spinners, builds one list row per layer with a valid bounding box, and initialises
 * the shared mapController from a tile config built from the spinners and selection. Each tap on a
 * row flows through the adapter's SelectionListener into updateMapLayer, which rebuilds the
 * request settings and recentres the map. validate then hands mapController and the joined layer
 * names to the activity-scoped WmsViewModel, which later pages share.
 */
package app.features

import R.AppLog
import R.FragmentLauncher
import R.GeoUtils
import R.HtmlTextUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.AppResourceIdsSecondary
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CustomWMSTiledMapLayer
import res.DimenRes
import com.miberen.mapapp.ErrorReport
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.ui.CheckableLinearLayout
import com.miberen.mapapp.view.BottomSheetHeaderView
import com.miberen.mapapp.view.IdLabelView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import geo.BoundingBox
import geo.BoundingBox2
import res.ResBoolIds
import dialogs.MessageDialogFragment as ErrorDialogFragment
import wms.LayerInfoFragment
import wms.ServiceCapabilities
import wms.TileCacheSettings
import wms.WmsConfig
import wms.WmsUrls
import org.json.JSONException
import org.json.JSONObject

/**
 * Used to select 0-n WMS layers and preview them on a map.
 */
class WmsLayersFragment : MapPreviewFragment() {

    /**
     * Row model; isChecked is mutable so a tap can flip it in place, and the adapter reads it
     * again on every rebind.
     */
    private data class WMSLayerListItem(
        val wmsLayer: ServiceCapabilities.Capability.Layer,
        var isChecked: Boolean
    )

    /**
     * Caches each row's child views once so that binding a row does no lookups.
     */
    private class WmsLayerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewSwitcher: ViewSwitcher = itemView.findViewById(ViewIds.viewSwitcherId)
        val labelView: IdLabelView = itemView.findViewById(ViewIds.labelViewId)
        val checkMark: View = itemView.findViewById(ViewIds.checkMarkId)
        val titleText: TextView = itemView.findViewById(ViewIds.titleTextId)
        val idText: TextView = itemView.findViewById(ViewIds.idTextId)
        val previewView: TextView = itemView.findViewById(ViewIds.previewViewId)
        val infoButton: ImageButton = itemView.findViewById(ViewIds.infoButtonId)
    }

    /**
     * Keeps two views of the selection: the isChecked flags in wmsLayerListItems, in list order,
     * and selectedItems, in tap order. For example, with rows A, B and C where A is preselected,
     * tapping C and then B gives selectedItems [A, C, B], while the listener receives [A, B, C].
     */
    private class WmsLayerAdapter(
        private val fragmentManager: FragmentManager,
        private val inflater: LayoutInflater,
        private val wmsLayerListItems: List<WMSLayerListItem>,
        private val viewModel: WmsViewModel,
        private val selectionListener: SelectionListener?
    ) :
        RecyclerView.Adapter<WmsLayerViewHolder>() {
        /**
         * The fragment's selectedLayers and layerNames read this list, so the joined layer names
         * follow the order in which rows were ticked.
         */
        val selectedItems = ArrayList<ServiceCapabilities.Capability.Layer>()

        /**
         * Seeds the selection from rows that start checked, so a preselected row counts as
         * selected before any tap.
         */
        init {
            wmsLayerListItems.forEach {
                if (it.isChecked) selectedItems += it.wmsLayer
            }
        }

        /**
         * Builds a fresh list filtered from the row flags and sends it to the listener; it does
         * not pass selectedItems.
         */
        fun notifySelectionChanged() {
            selectionListener?.onSelectionChanged(wmsLayerListItems.filter { it.isChecked }
                .map { it.wmsLayer })
        }

        interface SelectionListener {
            fun onSelectionChanged(selectedLayers: List<ServiceCapabilities.Capability.Layer>)
        }

        /**
         * Click and info listeners are set again on every bind, so a recycled holder always acts
         * on the row at its current position.
         */
        override fun onBindViewHolder(holder: WmsLayerViewHolder, position: Int) {
            val item = wmsLayerListItems[position]

            // Updates the row flag, the check mark, the checkable root view and selectedItems
            // together, so the list and the fragment agree before the listener runs.
            fun onItemClickedHelper(adapter: WmsLayerAdapter) {
                item.isChecked = !item.isChecked
                holder.checkMark.isVisible = item.isChecked
                (holder.itemView as CheckableLinearLayout).isChecked = item.isChecked
                // The ternary add or remove keeps a layer in selectedItems only while its row is
                // checked; ArrayList removal drops one matching entry.
                if (item.isChecked) adapter.selectedItems += item.wmsLayer
                else adapter.selectedItems -= item.wmsLayer
                adapter.notifySelectionChanged()
            }

            val onItemClicked: (adapter: WmsLayerAdapter, v: View) -> Unit =
                { adapter, v -> onItemClickedHelper(adapter) }
            holder.itemView.setOnClickListener {
                onItemClicked(this, it)
            }

            // Sets the checked state on every bind, because a recycled holder may still show the
            // state of a different row.
            holder.checkMark.isVisible = item.isChecked
            (holder.itemView as CheckableLinearLayout).isChecked = item.isChecked

            holder.titleText.text = item.wmsLayer.title
            holder.idText.text = item.wmsLayer.name

            // HtmlTextUtils.setTextOrHide decides whether the preview line is shown for this
            // layer.
            val previewUrl = item.wmsLayer.previewUrl
            HtmlTextUtils.setTextOrHide(holder.previewView, previewUrl)

            // Opens the layer detail page for this row's layer name and capabilities URL through
            // the adapter's fragment manager, which is the fragment's child manager.
            fun openLayerInfo(adapter: WmsLayerAdapter, v: View) {
                val fragment = LayerInfoFragment().apply {
                    arguments = Bundle().apply {
                        putString("capsUrl", adapter.viewModel.capsUrl)
                        putString("layerId", item.wmsLayer.name)
                        putBoolean("hideServiceGroup", true)
                    }
                }
                FragmentLauncher.launch(adapter.fragmentManager, fragment)
            }
            holder.infoButton.setOnClickListener { openLayerInfo(this, it) }
        }

        override fun getItemCount(): Int = wmsLayerListItems.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WmsLayerViewHolder {
            val v = inflater.inflate(AppResourceIds.listItemWmsLayer, parent, false)
            return WmsLayerViewHolder(v)
        }
    }

    /**
     * Scoped to the activity, so the capabilities, URLs and params it holds are shared with the
     * other wizard pages.
     */
    private val viewModel: WmsViewModel by activityViewModels()

    private lateinit var headerLayers: BottomSheetHeaderView
    private lateinit var headerSelectedLayer: TextView
    private lateinit var spinnerMapProjection: Spinner
    private lateinit var spinnerImgFormat: Spinner
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewNoLayer: View
    private lateinit var wmsLayerAdapter: WmsLayerAdapter
    private lateinit var bottomSheet: LinearLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * Becomes true only once onEnter has attached the adapter, and it controls isUserInputEnabled.
     */
    private var layersLoaded = false
    /**
     * The single preview controller; updateMapLayer changes it in place, and validate passes this
     * same instance to the view model.
     */
    private val mapController = CustomWMSTiledMapLayer()

    /**
     * Uses the root layer's box, or an empty box when capabilities, capability or root layer is
     * missing.
     */
    private val selectedBBox: BoundingBox
        get() = viewModel.capabilities?.capability?.rootLayer?.bbox ?: BoundingBox.empty()

    /**
     * The cast fails if no projection is selected, so callers that can run before the spinner has
     * items check selectedItem for null first.
     */
    private val selectedCrs: Int
        get() = WmsUrls.parseCrsCode(spinnerMapProjection.selectedItem as String)

    private val selectedImgFormat: String
        get() = spinnerImgFormat.selectedItem as String

    /**
     * Reads the lateinit adapter, so it may be used only after onEnter has created
     * wmsLayerAdapter.
     */
    private val selectedLayers: List<ServiceCapabilities.Capability.Layer>
        get() = wmsLayerAdapter.selectedItems

    private val layerNames: String
        get() = WmsUrls.joinLayerNames(selectedLayers)

    /**
     * Falls back to version 1.3.0 when the capabilities give no version or are absent.
     */
    private val wmsVersion: String
        get() = viewModel.capabilities?.wmsVersion ?: "1.3.0"

    /**
     * Input stays disabled until the layer list has been built in onEnter.
     */
    override val isUserInputEnabled: Boolean get() = layersLoaded

    override val titleRes: Int get() = ResourceIds.wms_select_layers

    /**
     * Fails when the capabilities have no capsUrl; otherwise it publishes the controller and the
     * current layer names before reporting success.
     */
    override fun validate(cb: (WizardPageFragment.ProcessResult) -> Unit) {
        if (viewModel.capabilities?.capsUrl == null) {
            cb(WizardPageFragment.ProcessResult(false))
            return
        }

        // Hands over the same controller instance that is already set up for the preview, with the
        // latest urlBuilder and bounds from updateMapLayer.
        viewModel.mapController = mapController
        viewModel.wmsLayerParams?.also {
            it.layerNames = layerNames
        }

        return cb(WizardPageFragment.ProcessResult(true))
    }

    /**
     * Returns silently, with nothing filled, when the capabilities or their capability section is
     * missing.
     */
    override fun onEnter() {
        val caps = viewModel.capabilities ?: return
        val capability = caps.capability ?: return
        // get all layers from the capabilities document
        val layers = capability.layers
        // populate spinner to select the map projection
        val ctx = requireContext()
        // Holds every CRS string offered by the capability, in set order; it stays empty when crs
        // is null.
        val projections = ArrayList<String>()
        capability.crs?.also { crsSet ->
            if (crsSet.isNotEmpty()) {
                for (crs in crsSet) {
                    projections += crs
                }
            }
        }
        // Without any projections the spinner has no selection, and buildWmsLayer then returns
        // null, so no tile layer or map is set up.
        spinnerMapProjection.adapter =
            ArrayAdapter<String>(ctx, AppResourceIds.spinnerItem, projections)
        if (projections.size > 1) {
            spinnerMapProjection.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
        }
        // populate spinner to select the image format
        spinnerImgFormat.adapter =
            ArrayAdapter<String>(ctx, AppResourceIds.spinnerItem, capability.formats)
        if (capability.formats.size > 1) {
            spinnerImgFormat.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        // build a list of selectable layers and add them to the recyclerView
        val list = ArrayList<WMSLayerListItem>()
        // Skips layers whose bounding box is null or invalid, and checks only the first layer
        // kept; with layers X (no box), Y and Z, row Y starts checked and Z does not.
        layers.forEach {
            val bbox = it.bbox
            if (bbox != null && bbox.isValid()) {
                val cList = if (list.isEmpty()) {
                    WMSLayerListItem(it, true) // preselect the first item
                } else {
                    WMSLayerListItem(it, false)
                }
                list += cList
            }
        }

        // Counts every layer in the capabilities, including those left out of the list for lacking
        // a valid box.
        headerLayers.headerText = resources.getQuantityString(
            AppResourceIdsSecondary.wms_layer_res_count,
            layers.size,
            layers.size
        )

        // Must be created before buildTileLayer runs, because layerNames reads the lateinit
        // adapter; the preselected row is already in its selectedItems.
        wmsLayerAdapter = WmsLayerAdapter(
            childFragmentManager, LayoutInflater.from(ctx), list, viewModel,
            object : WmsLayerAdapter.SelectionListener {
                override fun onSelectionChanged(selectedLayers: List<ServiceCapabilities.Capability.Layer>) {
                    updateMapLayer()
                }
            })

        recyclerView.adapter = wmsLayerAdapter
        // Enabling input here means validate can run only after the adapter exists.
        layersLoaded = true

        // Two columns on tablets and one column elsewhere.
        val useGridLayout = recyclerView.resources.getBoolean(ResBoolIds.isTablet)
        val layoutManager = GridLayoutManager(ctx, if (useGridLayout) 2 else 1)
        recyclerView.layoutManager = layoutManager

        // Shows the preselected layer name, or an empty string when no layer has a valid box.
        headerSelectedLayer.text = layerNames

        // create the tile layer for the map preview
        val wmsLayer = buildTileLayer()
        // Skipped when buildTileLayer returns null, for example when there is no GetMap URL.
        wmsLayer?.also { wmsTileLayer ->
            val errorReport = ErrorReport()
            mapController.init(ctx, wmsTileLayer, errorReport)
            viewModel.wmsExtra = wmsTileLayer.addWMSExtra

            // On an init error the report is shown in a dialog and the map is not initialised,
            // although wmsExtra has already been stored.
            if (errorReport.hasError()) {
                ErrorDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString("title", errorReport.getTitle())
                        putString("msg", errorReport.getMessage())
                    }
                }.also {
                    FragmentLauncher.launch(childFragmentManager, it)
                }

                return
            }

            // Fits the starting view to the root layer box, using the map fragment's pixel size
            // and the controller's raster tile size.
            val bounds = selectedBBox
            val center = bounds.center()
            val widthPx = mapFragment.widthPx()
            val heightPx = mapFragment.heightPx()
            val zoom = GeoUtils.findZoomLevel(
                bounds, widthPx, heightPx, 1f, 20,
                mapController.rasterTileSize
            )

            val config = TileMapPreviewFragment.PreviewConfig(
                mapController, center.latitude, center.longitude, zoom,
                addMarker = false, translatable = true, scalable = true
            ).apply {
                setFragment(this@WmsLayersFragment)
            }

            mapFragment.initMap(ctx, config)
        }
    }

    /**
     * Reads the live map centre and spinner values, so it needs the view and the map to exist; put
     * fails with JSONException.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            val ctx = requireContext()
            val center = mapFragment.getMapView().getMapCenter()
            put("Map Center", CoordFormatFactory.fromDefaultPreferences(ctx).format(center))

            put("GetMapUrl", viewModel.mapUrl)
            put("Layers", layerNames)
            put("ImageFormat", selectedImgFormat)
            put("CRS", selectedCrs)
            put("WMS version", wmsVersion)
        }
    }

    /**
     * Binds the views and finds the child map fragment; all lateinit view fields used by onEnter
     * are set here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(AppResourceIds.fragmentWmsLayers, container, false)
        headerLayers = v.findViewById(ViewIds.headerLayersId)
        headerSelectedLayer = v.findViewById(ViewIds.headerSelectedLayerId)
        bottomSheet = v.findViewById(ViewIds.bottomSheetId)
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        // Applies the custom peek height only on tablets; other devices keep the behaviour's
        // default.
        if (resources.getBoolean(ResBoolIds.isTablet)) {
            bottomSheetBehavior.peekHeight =
                resources.getDimensionPixelSize(DimenRes.bottomSheetPeekHeight)
        }
        spinnerMapProjection = v.findViewById(ViewIds.spinnerMapProjectionId)
        spinnerImgFormat = v.findViewById(ViewIds.spinnerImgFormatId)
        recyclerView = v.findViewById(ViewIds.recyclerViewId)
        viewNoLayer = v.findViewById(ViewIds.viewNoLayerId)
        // The map fragment must be declared in the inflated layout under this id, or the cast
        // fails.
        mapFragment = childFragmentManager.findFragmentById(ViewIds.mapFragmentId) as TileMapPreviewFragment
        mapFragment.setDrawing(false)
        return v
    }

    /**
     * A snapshot of the current spinners and selection. It returns null without capabilities, a
     * projection or a GetMap URL.
     */
    private fun buildWmsLayer(): CustomWMSTiledMapLayer.WmsLayerParams? {
        val caps = viewModel.capabilities ?: return null
        val wmsVersion = wmsVersion
        // Checked before selectedCrs, because that getter casts the selected item to String.
        if (spinnerMapProjection.selectedItem == null) return null
        val crs = selectedCrs
        val url = viewModel.mapUrl ?: return null
        val layerNames = layerNames
        val projBounds = getCapabilitiesBounds(caps)

        return CustomWMSTiledMapLayer.WmsLayerParams(
            wmsVersion,
            crs,
            caps.capsUrl,
            url,
            layerNames,
            "",
            selectedImgFormat,
            projBounds,
            selectedBBox
        )
    }

    /**
     * Wraps the WMS params in an init config with a fixed label and cache name, zoom levels 0 to
     * 20 and a file extension taken from the selected MIME type.
     */
    private fun buildTileLayer(): CustomWMSTiledMapLayer.WmsInitConfig? {
        val wmsParams = buildWmsLayer() ?: return null
        return CustomWMSTiledMapLayer.WmsInitConfig(
            addWMSExtra = wmsParams,
            label = "test_wms",
            localCacheName = "test_wms",
            imgFileExt = WmsUrls.mimeToExtension(selectedImgFormat),
            minZoom = 0,
            maxZoom = 20
        )
    }

    /**
     * Prefers the root layer's projected bounds, and otherwise merges the projected bounds of the
     * selected layers.
     */
    private fun getCapabilitiesBounds(caps: ServiceCapabilities): BoundingBox2 {
        val rootLayer = caps.capability?.rootLayer
        val projBounds = rootLayer?.projBounds
        return if (null != projBounds) {
            projBounds
        } else {
            // With nothing selected, this returns the BoundingBox2 exactly as its constructor
            // leaves it.
            val layers = selectedLayers
            return BoundingBox2().apply {
                layers.forEach {
                    add(it.projBounds)
                }
            }
        }
    }

    /**
     * Returns an empty box when there are no layers; otherwise it starts from the first layer's
     * box and unions each later one, skipping layers without a box.
     */
    private fun unionLayerBBox(layers: List<ServiceCapabilities.Capability.Layer>): BoundingBox {
        if (layers.isEmpty()) {
            return BoundingBox.empty()
        }

        val layerBBox = BoundingBox()
        for (idx in layers.indices) {
            val layer = layers[idx]
            layer.bbox?.also {
                // Assigning index 0 instead of unioning stops the starting BoundingBox() value
                // from widening the result.
                if (idx == 0) layerBBox.assign(it) else layerBBox.union(it)
            }
        }

        return layerBBox
    }

    /**
     * Null without a GetMap URL or a projection. Otherwise it uses the same version, CRS, layers
     * and format as the spinners and selection.
     */
    private fun buildWmsRequest(): TileCacheSettings? {
        // Its checks mirror buildWmsLayer, so the cached tile requests and the preview's initial
        // layer use the same version, CRS, layers and format.
        val mapUrl = viewModel.mapUrl ?: return null
        if (spinnerMapProjection.selectedItem == null) return null
        val version = wmsVersion
        val epsg = selectedCrs
        val layers = layerNames
        val format = selectedImgFormat
        val config = WmsConfig.create(version, mapUrl, epsg, layers, format, "")

        return TileCacheSettings(config)
    }

    /**
     * Runs after every row tap and refreshes both the map and the header text.
     */
    private fun updateMapLayer() {
        val layers = selectedLayers
        AppLog.debug("updateMapLayer: $layerNames")
        // With no layer selected, only the placeholder is shown; the map keeps its previous tiles
        // and settings.
        if (layers.isEmpty()) {
            viewNoLayer.isVisible = true
        } else {
            // Drawing is turned off while the tiles, request settings and bounds change, and
            // turned back on only after they all match the new selection.
            mapFragment.getMapView().let { mapView ->
                mapView.setDoDraw(false)
                mapView.updateTiles()
                mapView.recycle()
                // Each change receives a new time-based id.
                mapController.id = System.currentTimeMillis()

                // create the TileCacheSettings for the MapController
                mapController.urlBuilder = buildWmsRequest()
                AppLog.debug("wmsUrlBuilder: $layerNames")
                // Recentres on the union of the selected layers' own boxes rather than on the root
                // layer box used in onEnter.
                val layerBBox = unionLayerBBox(layers)

                val count = mapView.countTilesIn(layerBBox)
                val newCenter = layerBBox.center()
                mapController.bounds = layerBBox
                AppLog.debug("layerBBox: $layerBBox")
                mapView.setMapCenter(newCenter)
                mapView.isValidZoomLevel(count)
                // Resetting and redrawing after drawing is re-enabled makes the map render with
                // the new center, bounds and request settings.
                mapView.setDoDraw(true)
                mapView.resetView()
                mapView.redraw()

                if (viewNoLayer.isVisible) {
                    viewNoLayer.isVisible = false
                }
            }
        }
        // Runs for both the empty and the non-empty selection, so the header always matches
        // selectedItems.
        headerSelectedLayer.text = layerNames
    }
}
