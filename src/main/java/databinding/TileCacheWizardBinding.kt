package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import app.features.LayerSettingsViewModel
import com.miberen.mapapp.BR
import com.miberen.mapapp.R

/**
 * Binding of layout tile_cache_wizard (the tile URL page) to [LayerSettingsViewModel].
 */
class TileCacheWizardBinding private constructor(root: android.view.View) : FormBinding(root) {

    var viewModel: LayerSettingsViewModel? = null
        set(vm) {
            field = vm ?: return
            bindText(R.id.etBaseUrl, BR.baseUrl, { vm.baseUrl }) { vm.baseUrl = it }
            bindText(R.id.etUrlSuffix, BR.urlSuffix, { vm.urlSuffix }) { vm.urlSuffix = it }
            bindSelection(R.id.spTilingScheme, BR.tilingSchemeIndex, { vm.tilingSchemeIndex }) { vm.tilingSchemeIndex = it }
            bindSelection(R.id.spImageExt, BR.imageExtIndex, { vm.imageExtIndex }) { vm.imageExtIndex = it }
            observe(vm)
        }

    companion object {
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            TileCacheWizardBinding(inflater.inflate(R.layout.tile_cache_wizard, container, attach))
    }
}
