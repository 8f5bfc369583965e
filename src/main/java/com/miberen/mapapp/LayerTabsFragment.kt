/*
 * Builds the layer picker's tabs: position 0 shows base layers, position 1 shows overlays, and any
 * other position is left to the parent class. Each tab sorts the built-in layer entries into lists
 * by checking whether an entry's class name is in a fixed list in its companion object. It then
 * passes those lists to addGroup in a fixed order, with user layers last, and returns the shared
 * groups and children lists. Only the overlay tab filters entries by the map's srid.
 */
package com.miberen.mapapp

import androidx.fragment.app.Fragment
import app.routedb.LayerManager
import com.miberen.mapapp.layers.HistoricalMapLayer
import com.miberen.mapapp.layers.NauticalChartsRNCMapLayer
import com.miberen.mapapp.layers.NorwayBaseGrayscaleMapLayer
import com.miberen.mapapp.layers.NorwayTopoMapsLayer
import com.miberen.mapapp.layers.NorwayTopoRasterMapsLayer

class LayerTabsFragment : TabbedLayerFragment(TabbedLayerFragment.TabMode.ThreeTabs) {

    override fun createFragment(pos: Int): Fragment {
        return when (pos) {
            0 -> BaseLayersTab()
            1 -> OverlayLayersTab()
            else -> super.createFragment(pos)
        }
    }

    /**
     * Overlay layers grouped in fixed order.
     * User-defined layers in last group.
     */
    class OverlayLayersTab : MapLayerGroupsFragment() {

        companion object {
            /**
             * Entries whose className is in this list go to the other-layers group, which is added
             * after the standard and special groups. Every other entry with a matching srid goes
             * into the first two groups.
             */
            private val overlayClassNames = listOf(
                AtlTileCacheInfo.AtlHillshadingOverlay::class.java.name,
                AtlTileCacheInfo.AtlContourLinesOverlay::class.java.name,
                AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo::class.java.name,
                AtlTileCacheInfo.WaymarkedTrailsCyclingTiledOverlay::class.java.name,
                AtlTileCacheInfo.WaymarkedTrailsHikingTiledOverlay::class.java.name)
        }

        override fun buildLayerSets(
            builtInLayersLabel: String,
            layerInfosBuiltin: ArrayList<LayerManager.EventType>,
            layerInfosUser: ArrayList<LayerManager.EventType>?
        ): GroupsAndChildren {
            val groups = ArrayList<LayerManager.EventType>()
            val children = ArrayList<LayerManager.EventType>()

            val activity = activity

            // The srid comes from the host's current tiled map layer. If the activity is not a
            // MapOverlayHost, or the map view or its layer is null, 3857 is used instead. Entries
            // in any other reference system are then hidden.
            val desiredSrid = if (activity is MapOverlayHost) activity.getMapView()?.tiledMapLayer?.srid ?: 3857 else 3857

            val filteredInfos = layerInfosBuiltin.filter { it.srid == desiredSrid }

            val overlays = ArrayList<LayerManager.EventType>()
            val nonOverlays = ArrayList<LayerManager.EventType>()

            filteredInfos.forEach {
                if (overlayClassNames.contains(it.className)) overlays.add(it)
                else nonOverlays.add(it)
            }

            // Copying the list means that whatever extractLayers does to mainOverlays, nonOverlays
            // stays unchanged.
            val mainOverlays = ArrayList(nonOverlays)
            val specialOverlays = extractLayers(mainOverlays, true) { layerInfo -> isFriluftsruterLayer(layerInfo) }

            addGroup(
                GroupHeader.LayerType.STANDARD, groups, children, mainOverlays
            )
            addGroup(
                GroupHeader.LayerType.SPECIAL, groups, children, specialOverlays
            )
            addGroup(
                ResourceIds.resIdOtherLayers, groups, children, overlays
            )

            // The group is added only when the list is non-null and non-empty. Filtering happens
            // after this check, so a list with no entry in the matching srid still adds the group,
            // with an empty list.
            if (layerInfosUser?.isNotEmpty() == true) {
                val filteredUsers = layerInfosUser.filter { it.srid == desiredSrid }
                addGroup(
                    ResourceIds.resIdUserLayers,
                    groups,
                    children,
                    ArrayList(filteredUsers)
                )
            }

            return GroupsAndChildren(groups, children)
        }

        private fun isFriluftsruterLayer(layerInfo: LayerManager.EventType): Boolean {
            // An entry with a null className is never treated as a Friluftsruter layer.
            return layerInfo.className?.contains("Friluftsruter") ?: false
        }
    }

    /**
     * Base layers grouped in fixed order.
     * User-defined layers in last group.
     */
    class BaseLayersTab : BaseLayerTabFragment() {

        companion object {
            /**
             * Entries in this list form the standard group. All other built-in entries go to the
             * other-layers group, and no srid filter is applied.
             */
            private val baseLayerClassNames = listOf(
                NorwayTopoMapsLayer::class.java.name,
                NorwayTopoRasterMapsLayer::class.java.name,
                ScandinaviaTopoTCInfo::class.java.name,
                NorwayBaseGrayscaleMapLayer::class.java.name,
                NauticalChartsRNCMapLayer::class.java.name,
                HistoricalMapLayer::class.java.name)
        }

        override fun buildLayerSets(
            builtInLayersLabel: String,
            layerInfosBuiltin: ArrayList<LayerManager.EventType>,
            layerInfosUser: ArrayList<LayerManager.EventType>?
        ): GroupsAndChildren {

            var layers = ArrayList<LayerManager.EventType>()
            var children = ArrayList<LayerManager.EventType>()

            val ofm = ArrayList<LayerManager.EventType>()
            val arcGIS = ArrayList<LayerManager.EventType>()

            layerInfosBuiltin.forEach {
                if (baseLayerClassNames.contains(it.className))
                    ofm.add(it)
                else
                    arcGIS.add(it)
            }

            addGroup(
                GroupHeader.LayerType.STANDARD, layers, children, ofm
            )
            addGroup(
                ResourceIds.resIdOtherLayers, layers, children, arcGIS
            )
            // User layers are passed as they come, which may be null or empty, and they are not
            // filtered by srid.
            addGroup(
                ResourceIds.resIdUserLayers,
                layers,
                children,
                layerInfosUser
            )
            return GroupsAndChildren(layers, children)
        }
    }
}
