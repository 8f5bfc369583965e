/*
 * Final settings page of a layer wizard, sharing an activity-scoped LayerSettingsViewModel with
 * the other pages. onCreateView binds the layout to the view model and wires the bounding-box
 * label to a picker fragment. The picker's result comes back under REQ_KEY and is written to the
 * label and to viewModel.mapLayerConfig. validate checks the form, then caches the layer through
 * the view model, and needs the views set up by onCreateView.
 */
package app.features

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import com.miberen.mapapp.BBoxPickerFragment
import com.miberen.mapapp.ElevationFetcher
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ViewIds
import databinding.LayerSettingsBinding
import geo.BoundingBox
import res.StringRes
import R.FragmentLauncher as DefaultFragmentLauncher
import R.TextValidator

class BBoxFragment : WizardPageFragment() {

    private val viewModel: LayerSettingsViewModel by activityViewModels()
    private lateinit var layerNameEdit: EditText
    private lateinit var cacheNameEdit: EditText
    private lateinit var bboxView: TextView
    private lateinit var termsCheckBox: CheckBox

    /**
     * Shows the finish title when the view model can cache the layer now, otherwise the next
     * title.
     */
    override val titleRes: Int
        get() = if (viewModel.canCache()) {
            ResourceIds.titleFinish
        } else StringRes.titleNext

    /**
     * Calls cb once per call; finished is set only when canCache and cacheLayer both return true,
     * and every other path, including a failed cacheLayer, reports false.
     */
    override fun validate(cb: (ProcessResult) -> Unit) {
        if (!validateInput()) {
            cb(ProcessResult(false))
            return
        }

        if (viewModel.canCache()) {
            context?.apply {
                // The base URL is stored as a recent entry tagged ts before caching is tried, so
                // it is kept even if cacheLayer then fails.
                ElevationFetcher.DefaultOverlayManager.addRecentUrl(this, viewModel.baseUrl, "ts")
            }
            val ctx = requireContext()
            if (viewModel.cacheLayer(ctx)) {
                cb(ProcessResult(true, finished = true))
                return
            }
        }
        cb(ProcessResult(false))

    }

    /**
     * Checks run in order and stop at the first failure, so at most one field gets an error per
     * call; the cache name and existing-cache checks apply only to cachable layers.
     */
    private fun validateInput(): Boolean {
        // layer name, should not be blank always
        if (TextValidator.checkEmpty(layerNameEdit, getString(ResourceIds.errorFieldEmpty), realTimeValidation = true)) {
            return false
        }

        if (viewModel.cachable) {
            if (TextValidator.checkEmpty(cacheNameEdit, getString(ResourceIds.errorFieldEmpty), realTimeValidation = true)) {
                return false
            }
            val ctx = requireContext()
            if (viewModel.hasLocalCache(ctx)) {
                cacheNameEdit.error = getString(ResourceIds.errorCacheExists, viewModel.getCacheFile(ctx).absolutePath)
                return false
            }
        }
        if (viewModel.termsVisible) {
            // When terms are shown, previewEnabled decides the outcome: true clears an earlier
            // error, false sets the error and moves focus to the checkbox.
            if (viewModel.previewEnabled) {
                termsCheckBox.error = null
            } else {
                termsCheckBox.error = getString(ResourceIds.errorTermsNotAccepted)
                termsCheckBox.requestFocus()
                return false
            }
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = LayerSettingsBinding.inflate(inflater, container, false).apply {
        setViewModel(viewModel)
    }.root.apply {
        layerNameEdit = findViewById(ViewIds.layerNameInput)
        cacheNameEdit = findViewById(ViewIds.cacheNameInput)

        bboxView = findViewById(ViewIds.bboxLabel)
        bboxView.setOnClickListener {
            val bboxFrag = BBoxPickerFragment().apply {
                arguments = Bundle().apply {
                    // The picker gets the request key under reqKey, and onBboxResult only acts on
                    // results posted under that same key.
                    putString("reqKey", REQ_KEY)
                }
            }
            DefaultFragmentLauncher.launch(this@BBoxFragment, bboxFrag)
        }

        termsCheckBox = findViewById<CheckBox>(ViewIds.termsOfUseCheckBox).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }

        setFragmentResultListener(REQ_KEY, this@BBoxFragment::onBboxResult)
    }

    private fun onBboxResult(key: String, bundle: Bundle) {
        if (key == REQ_KEY) {
            // A result without a bbox entry leaves both the label and the view model unchanged.
            val bbox = bundle.getParcelable<BoundingBox?>("bbox")
            if (bbox != null) {
                bboxView.text = bbox.toString()
                viewModel.mapLayerConfig = bbox
            }
        }
    }

    companion object {
        private const val REQ_KEY = "reqBBox"
    }
}
