package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.routedb.LayerManager
import R.ActivityChecks
import R.PermissionUtils

/**
 * Layer picker for the comparison UI
 */
class LayerPickerFragment : Fragment() {

    /**
     * 0 means the list picks an overlay and 1 means it picks a base layer, as handleChildClick
     * shows. It defaults to 0 when the argument is absent.
     */
    private var mode: Int = 0

    private lateinit var progressView: View
    private lateinit var listView: ExpandableListView

    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            mode = it.getInt("mode", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(AppResourceIds.layerListLayout, container, false)

        listView = root.findViewById(android.R.id.list)
        listView.choiceMode = ExpandableListView.CHOICE_MODE_SINGLE
        listView.emptyView = root.findViewById(android.R.id.empty)
        progressView = root.findViewById(ViewIds.progress)

        return root
    }

    override fun onResume() {
        super.onResume()

        val scope = CoroutineScope(Dispatchers.Main)

        loadJob?.cancel()
        loadJob = scope.launch {

            val mapView = (activity as CompareMapsActivity).getMapView()
            // The layer whose id matches this timestamp is left out of both groups. -1 means there
            // is no such layer.
            val hiddenLayerId = when (mode) {
                0 -> mapView.tiledOverlay?.timestamp ?: -1L
                else -> mapView.tiledMapLayer?.timestamp ?: -1L
            }

            // The adapter is built on the IO dispatcher. The result is null when the activity is
            // no longer usable at that point.
            val adapter = withContext(Dispatchers.IO) {
                val ctx = requireContext()
                val inflater = LayoutInflater.from(ctx)
                if (ActivityChecks.isUsable(activity)) {
                    buildAdapter(ctx, inflater, hiddenLayerId)
                } else {
                    null
                }
            }
            // Usability is checked again back on Main, because the activity may have gone away
            // while the IO work ran.
            if (activity != null && adapter != null && !adapter.isEmpty && ActivityChecks.isUsable(activity)) {
                progressView.visibility = View.GONE

                listView.setAdapter(adapter)

                // Every group must be expanded before findFlatPosition runs, because it only
                // counts children of expanded groups.
                for (i in 0 until adapter.groupCount) {
                    listView.expandGroup(i)
                }

                val selectedLayerTS = when (mode) {
                    0 -> mapView.tiledMapLayer?.timestamp ?: -1L
                    else -> mapView.tiledOverlay?.timestamp ?: -1L
                }

                // -1 stands for "no layer in this role", so nothing is checked.
                if (selectedLayerTS != -1L) {
                    val selPos = findFlatPosition(adapter, selectedLayerTS)
                    if (selPos != -1) {
                        listView.setItemChecked(selPos, true)
                    }
                }

                listView.setOnChildClickListener { _, _, group, child, _ ->
                    handleChildClick(adapter, group, child)
                }
            }
        }
    }

    override fun onPause() {
        loadJob?.cancel()
        loadJob = null
        super.onPause()
    }

    /**
     * Returns true so the list treats the click as consumed.
     */
    private fun handleChildClick(adapter: LayerListAdapter, group: Int, child: Int): Boolean {
        val tileSource = adapter.getChild(group, child)

        when (mode) {
            0 -> (activity as CompareMapsActivity).selectOverlay(tileSource)
            1 -> (activity as CompareMapsActivity).selectBaseLayer(tileSource)
        }

        listView.setItemChecked(findFlatPosition(adapter, tileSource.layerId), true)

        return true
    }

    private fun buildAdapter(ctx: Context, inflater: LayoutInflater, hiddenLayerId: Long): LayerListAdapter {
        val layerMgr = LayerManager.getInstance(ctx)
        val hasPermission = PermissionUtils.hasReadPermission(ctx)
        val groups: MutableList<String> = mutableListOf()
        val children: MutableList<Collection<LayerManager.EventType>> = mutableListOf()

        val tiledLayer = (activity as CompareMapsActivity).getMapView().tiledMapLayer
        // Falls back to SRID 3857 when the map has no tiled base layer.
        val srid = tiledLayer?.srid ?: 3857

        var baseLayers: List<LayerManager.EventType> = layerMgr.getLayers(hasPermission, false)

        // In base-layer mode only layers in the current layer's SRID are offered.
        if (mode == 1) {
            baseLayers = baseLayers.filter { it.srid == srid }
        }

        // Each group title and its child list are appended together so their indices stay aligned.
        // The emptiness test runs before the hidden layer is removed.
        if (baseLayers.isNotEmpty()) {
            groups += getString(ResourceIds.baseLayers)
            children += baseLayers.filter { it.layerId != hiddenLayerId }
        }

        var overlays: List<LayerManager.EventType> = layerMgr.getLayers(hasPermission, true)
        if (mode == 1) {
            overlays = overlays.filter { it.srid == srid }
        }

        if (overlays.isNotEmpty()) {
            groups += getString(ResourceIds.overlays)
            children += overlays.filter { it.layerId != hiddenLayerId }
        }

        return LayerListAdapter(ctx, inflater, BaseTabFragment.GroupsAndChildren(groups, children), true)
    }

    /**
     * Get the flat position of the child item with the given `childId`.
     */
    private fun findFlatPosition(adapter: LayerListAdapter, childId: Long?): Int {
        // A null id has no position.
        if (childId == null) return -1

        // Each group header takes one row, and each child of an expanded group takes one row. With
        // groups of 2 and 3 children, the second child of the second group is at 1+2+1+1 = 5.
        var currentPos = 0
        for (groupIdx in 0 until adapter.groupCount) {
            currentPos++

            if (listView.isGroupExpanded(groupIdx)) {
                for (childIdx in 0 until adapter.getChildrenCount(groupIdx)) {
                    if (adapter.getChild(groupIdx, childIdx).layerId == childId) {
                        return currentPos
                    }
                    currentPos++
                }
            }
        }

        // Returned when no child of an expanded group has the id.
        return -1
    }
}
