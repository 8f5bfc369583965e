/*
 * Last wizard page for a WMS layer, reading capabilities, layer and layer definition from an
 * activity-scoped WmsViewModel. onEnter prefills the layer name, and onCreateView sets up two
 * linked zoom editors and an overlay switch. validate copies those inputs into the layer and
 * definition, registers them with LayerManager and stores the result in the view model. Both
 * validate and onEnter need the views created by onCreateView.
 */
package app.features

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.activityViewModels
import app.routedb.LayerManager
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.ElevationFetcher
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.ui.NumberEditView
import com.google.android.material.textfield.TextInputEditText
import java.util.UUID

class WmsLayerEditFragment : WizardPageFragment() {

    private lateinit var layerNameEdit: TextInputEditText
    private lateinit var zoomMinEdit: NumberEditView
    private lateinit var zoomMaxEdit: NumberEditView
    private lateinit var overlaySwitch: SwitchCompat

    /**
     * Lower bound 0 and, below, upper bound 20, applied to both zoom editors when the view is
     * created.
     */
    private var minZoom = 0

    /**
     * Fixed finish title; a successful validate reports finished = true.
     */
    override val titleRes: Int = ResourceIds.titleFinish

    private var maxZoom = 20

    private val viewModel: WmsViewModel by activityViewModels()

    /**
     * Fails without changing anything if the service URL, layer or definition is missing;
     * otherwise the layer name must be non-blank.
     */
    override fun validate(cb: (ProcessResult) -> Unit) {
        val wms = viewModel.getCapabilities()?.getServiceUrl()
        val wmsLayer = viewModel.getLayer()
        val layerDefinition = viewModel.getLayerDefinition()
        if (wms == null || wmsLayer == null || layerDefinition == null) {
            cb(ProcessResult(false))
            return
        }

        val layerName = layerNameEdit.text.toString()
        // the local tile cache gets a random name
        val cacheName = UUID.randomUUID().toString()
        if (validateLayerName(layerName) && isNonEmpty(cacheName)) {
            val ctx = requireContext()
            // The service URL is saved as a recent entry tagged wms before the layer is added.
            ElevationFetcher.DefaultOverlayManager.addRecentUrl(ctx, wms, "wms")

            val lr = LayerManager.getInstance(ctx)
            layerDefinition.label = layerName
            layerDefinition.localCacheName = cacheName
            // The overlay choice goes to both the definition and the layer, and the zoom range is
            // read straight from the editors, whose bounds the listeners in onCreateView narrow.
            layerDefinition.overlay = overlaySwitch.isChecked

            wmsLayer.minZoomLevel = zoomMinEdit.value
            wmsLayer.maxZoomLevel = zoomMaxEdit.value
            wmsLayer.isOverlay = overlaySwitch.isChecked
            // The object returned by addWmsLayer is stored in the view model as the created layer.
            viewModel.setCreatedLayer(
                lr.addWmsLayer(ctx, wmsLayer, layerDefinition)
            )
            cb(ProcessResult(true, finished = true))
        } else {
            cb(ProcessResult(false))
        }
    }

    /**
     * Prefills the name only when both the layer and capabilities are available; otherwise the
     * field keeps its current text.
     */
    override fun onEnter() {
        if (viewModel.getLayer() == null) {
            return
        }
        viewModel.getCapabilities() ?: return
        layerNameEdit.setText(getDefaultLayerName())
    }

    /**
     * Falls back in order: the layer's layerNames if not blank, then the service title if not
     * blank, then the default string, which is also used when capabilities are missing.
     */
    private fun getDefaultLayerName(): String {
        val layerNames = viewModel.getLayer()?.layerNames
        if (!layerNames.isNullOrBlank()) {
            return layerNames
        }
        val caps = viewModel.getCapabilities() ?: return getString(ResourceIds.defaultLayerName)
        val serviceTitle = caps.getServiceInfo()?.getTitle()
        if (!serviceTitle.isNullOrBlank()) {
            return serviceTitle
        }
        return getString(ResourceIds.defaultLayerName)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(AppResourceIds.layoutWmsLayerEdit, container, false)

        layerNameEdit = root.findViewById(ViewIds.layerNameInput)
        root.findViewById<TextInputEditText>(ViewIds.extraInput).visibility = View.GONE

        zoomMinEdit = root.findViewById(ViewIds.zoomMinInput)
        zoomMinEdit.minVal = minZoom
        zoomMinEdit.maxVal = maxZoom
        zoomMinEdit.value = minZoom

        zoomMaxEdit = root.findViewById(ViewIds.zoomMaxInput)
        zoomMaxEdit.minVal = minZoom
        zoomMaxEdit.maxVal = maxZoom
        zoomMaxEdit.value = maxZoom

        // keep the min zoom from exceeding the max zoom and vice versa
        zoomMinEdit.setValueChangedListener(object : NumberEditView.ValueChangedListener {
            override fun onValueChanged(value: Int) {
                zoomMaxEdit.minVal = value
            }
        })
        zoomMaxEdit.setValueChangedListener(object : NumberEditView.ValueChangedListener {
            override fun onValueChanged(value: Int) {
                zoomMinEdit.maxVal = value
            }
        })

        val overlaySwitchText = root.findViewById<TextView>(ViewIds.overlayLabel)
        overlaySwitch = root.findViewById(ViewIds.overlaySwitch)
        // The label text follows the switch, switching between the on and off labels.
        overlaySwitch.setOnCheckedChangeListener { _, checked ->
            overlaySwitchText.setText(
                if (checked) {
                    ResourceIds.overlayOnLabel
                } else {
                    ResourceIds.overlayOffLabel
                }
            )
        }

        return root
    }

    private fun validateLayerName(layerName: String): Boolean {
        val isOk = layerName.isNotBlank()
        // Sets the error for a blank name and clears any earlier one otherwise.
        layerNameEdit.error = if (isOk) null else getString(ResourceIds.errorLayerNameEmpty)
        return isOk
    }

    private fun isNonEmpty(localCacheName: String) = !localCacheName.isBlank()
}
