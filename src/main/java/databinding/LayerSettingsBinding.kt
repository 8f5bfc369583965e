package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import app.features.LayerSettingsViewModel
import com.miberen.mapapp.BR
import com.miberen.mapapp.R

/**
 * Binding of layout layer_settings (names, cache, area and terms page) to
 * [LayerSettingsViewModel].
 */
class LayerSettingsBinding private constructor(root: android.view.View) : FormBinding(root) {

    fun setViewModel(vm: LayerSettingsViewModel) {
        bindText(R.id.layerNameInput, BR.layerName, { vm.layerName }) { vm.layerName = it }
        bindText(R.id.cacheNameInput, BR.localCacheName, { vm.localCacheName }) { vm.localCacheName = it }
        bindCheck(R.id.cbCachable, BR.cachable, { vm.cachable }) { vm.cachable = it }
        bindCheck(R.id.cbOverlay, BR.overlay, { vm.overlay }) { vm.overlay = it }
        bindCheck(R.id.termsOfUseCheckBox, BR.previewEnabled, { vm.previewEnabled }) { vm.previewEnabled = it }
        bindText(R.id.termsOfUseCheckBox, BR.termsText, { vm.getTermsText() })
        bindVisibility(R.id.termsOfUseCheckBox, BR.termsVisibility) { vm.termsVisibility }
        observe(vm)
    }

    companion object {
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            LayerSettingsBinding(inflater.inflate(R.layout.layer_settings, container, attach))
    }
}
