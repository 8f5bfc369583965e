package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.routedb.LayerManager

/**
 * The layer chooser, shown over the map: a pager of tabs ([createFragment]) — base layers,
 * overlays, map overlays — and a button that hides the tiled overlay, shown while a tab reports
 * checked rows ([setHasCheckedItems]).
 */
open class TabbedLayerFragment(private val tabMode: TabMode) : Fragment(), ListRefreshable {

    enum class TabMode(val titles: IntArray) {
        ThreeTabs(intArrayOf(ResourceIds.baseLayers, ResourceIds.overlays, ResourceIds.mapOverlays))
    }

    private var clearButton: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.layer_tabs, container, false)
        v.findViewById<ViewPager>(R.id.layerPager).adapter =
            object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = tabMode.titles.size
                override fun getItem(position: Int) = createFragment(position)
                override fun getPageTitle(position: Int): CharSequence = getString(tabMode.titles[position])
            }
        clearButton = v.findViewById<View>(R.id.btnClearOverlays).apply {
            setOnClickListener {
                val host = activity as? MapOverlayHost ?: return@setOnClickListener
                LayerManager.getInstance(it.context).findLayer(host.getActiveTiledOverlayId(-1))?.let { o -> host.onEventHandled(o, -1) }
                childFragmentManager.fragments.filterIsInstance<BaseTabFragment>().forEach { t -> t.onRefreshRequested() }
            }
        }
        return v
    }

    /** The tab at [pos]: base layers, overlays, then the map's overlays. */
    open fun createFragment(pos: Int): Fragment = when (pos) {
        0 -> BaseLayerTabFragment()
        1 -> MapLayerGroupsFragment()
        else -> MapTiledAndMapViewOverlaysListTabFragment()
    }

    /** Called by a tab after it changed the map's layers; the other tabs read them when shown. */
    open fun onLayerSelectionChanged() {
    }

    override fun setHasCheckedItems(hasCheckedItems: Boolean) {
        clearButton?.visibility = if (hasCheckedItems) View.VISIBLE else View.GONE
    }
}
