package com.miberen.mapapp.wizard

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.features.CapsInputFragment
import app.features.ServiceInfoFragment
import app.features.WizardFragment
import app.features.WizardPagesAdapter
import app.features.WmsLayerEditFragment
import app.features.WmsLayersFragment
import app.features.WmsViewModel
import app.routedb.LayerManager

/**
 * The WMS wizard: capabilities URL, service information, layers with preview, then name and
 * zoom range; the map shows the new layer when it closes.
 */
class AddWMSLayerFragment2 : WizardFragment<AddWMSLayerFragment2.WmsPagesAdapter>() {

    private val viewModel: WmsViewModel by activityViewModels()

    override fun getWizardCallback(): LayerManager.EventType? = viewModel.createdLayer

    override fun createPageAdapter(fragment: Fragment) = WmsPagesAdapter(fragment)

    /** Reads the capabilities at [url] as the first page does. */
    fun fetchCapabilities(url: String) {
        (getPageFragment(0) as? CapsInputFragment)?.etCaps?.setText(url)
        if (viewpager.currentItem == 0) refresh()
    }

    class WmsPagesAdapter(fragment: Fragment) : WizardPagesAdapter(fragment) {
        override fun createFragment(position: Int): Fragment = when (position) {
            0 -> CapsInputFragment()
            1 -> ServiceInfoFragment()
            2 -> WmsLayersFragment()
            else -> WmsLayerEditFragment()
        }.also { putPage(position, it) }

        override fun getItemCount(): Int = 4
    }
}
