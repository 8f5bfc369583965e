/*
 * Shows stored layers in an expandable list built from two LayerManager queries and keeps the row
 * of the map's active tiled overlay checked. A child click hands the row's event to
 * mapOverlayHost, then refreshCheckedItems checks the new layer's row and notifies a
 * TabbedLayerFragment parent, and the row of the previously active overlay is unchecked.
 * checkedPosition carries the last checked row between calls so it can be cleared once no overlay
 * is shown.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import app.routedb.LayerManager
import R.ActivityChecks as ActivityHelper

/**
 * A list fragment showing the overlays to select; a click shows the overlay over the map, or
 * hides it when it is shown.
 *
 */
open class MapLayerGroupsFragment : BaseTabFragment("mtd.col.groups.tab1", "mtd.lst.pos.tab1") {
    companion object

    /**
     * Flat list position last checked, or -1 before any row was checked.
     */
    private var checkedPosition: Int = -1

    /**
     * Rebuilding the adapter drops the old rows, so the checked row is set again through
     * refreshCheckedItems.
     */
    override fun onRefreshRequested() {
        reloadItems()
    }

    override fun refreshCheckedItems() {
        mapOverlayHost.let { mfs ->
            val view = mfs?.getMapView(mapViewIndex)
            if (view != null) {
                val layer = view.tiledOverlay
                if (layer != null) {
                    val selPos = findItemPosition(layer.id, expansionPosition)
                    if (selPos != -1) {
                        // Rows of a collapsed group are not checked, and checkedPosition then
                        // keeps its old value.
                        if (getExpandableListView().isGroupExpanded(expansionPosition.group)) {
                            checkedPosition = selPos
                            getExpandableListView().setItemChecked(checkedPosition, true)
                        }
                    }
                } else if (checkedPosition != -1) {
                    getExpandableListView().setItemChecked(checkedPosition, false)
                }
            }
        }

        parentFragment?.let {
            if (it is TabbedLayerFragment) {
                it.onLayerSelectionChanged()
            }
        }
    }

    override fun createListAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        activity?.let { act ->
            if (ActivityHelper.isUsable(act)) {
                val mapView = mapOverlayHost?.getMapView(mapViewIndex)
                // The layer queries get false as their first flag when there is no map view or it
                // is still drawing; the two lists differ only in their second flag.
                val isIdle = mapView != null && !mapView.isDrawing

                val layerDb = LayerManager.getInstance(ctx)
                val pastItems = layerDb.getLayerInfos(isIdle, false, true)
                val recentItems = layerDb.getLayerInfos(isIdle, true, true)
                return createGroupsAndChildren(ctx.getString(ResourceIds.groupTitle), pastItems, recentItems).let {
                    val showAll = AppSettings.isShowAllLayers(act.application)
                    LayerListAdapter(ctx, inflater, it, showAll)
                }
            }
        }

        // Null when the fragment has no activity or the activity is not usable.
        return null
    }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        // Returns false, leaving the click unhandled, when there is no adapter or the child is
        // null.
        val adapter = listAdapter as ExpandableListAdapter?
        val event = adapter?.getChild(groupPosition, childPosition) as LayerManager.EventType? ?: return false
        // Read before onEventHandled so it holds the id of the overlay active before the click, or
        // -1 when there is none or no host.
        val currentTimeStamp = mapOverlayHost?.getActiveTiledOverlayId(mapViewIndex) ?: -1L

        mapOverlayHost?.onEventHandled(event, mapViewIndex)
        refreshCheckedItems()

        // After refreshCheckedItems has checked the new layer, the row of the previous layer is
        // unchecked.
        if (currentTimeStamp != -1L) {
            val pos = findItemPosition(currentTimeStamp, expansionPosition)
            getExpandableListView().setItemChecked(pos, false)
        }

        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        statusTextView.setText(ResourceIds.headerText)

        return v
    }
}
