package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import app.routedb.LayerManager
import util.ActivityHelper

/**
 * A list fragment showing the map layer history to select map layers.
 *
 */
class MapLayerGroupsFragment : BaseTabFragment("mtd.col.groups.tab1", "mtd.lst.pos.tab1") {
    companion object

    private var checkedPosition: Int = -1

    /**
     * Rebuilding the adapter drops the old rows, so the checked row is set again through
     * syncCheckedItem.
     */
    override fun refreshContent() {
        reloadAdapter()
    }

    override fun syncCheckedItem() {
        getMapHost().let { mfs ->
            val view = mfs?.getMapView(getMapIndex())
            if (view != null) {
                val layer = view.tiledOverlay
                if (layer != null) {
                    // findItemPosition gives -1 when the active overlay's timestamp matches no
                    // row.
                    val selPos = findItemPosition(layer.timestamp, getGroupInfo())
                    if (selPos != -1) {
                        // setItemChecked takes a flat list position, which only points at a child
                        // row while its group is expanded.
                        if (getExpandableListView().isGroupExpanded(getGroupInfo().getGroupPosition())) {
                            checkedPosition = selPos
                            getExpandableListView().setItemChecked(checkedPosition, true)
                        }
                    }
                } else if (checkedPosition != -1) {
                    getExpandableListView().setItemChecked(checkedPosition, false)
                }
            }
        }

        // The parent is told even when there is no map view, so it can refresh its own state.
        parentFragment?.let {
            if (it is TabbedLayerFragment) {
                it.onLayerSelectionChanged()
            }
        }
    }

    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        activity?.let { act ->
            if (ActivityHelper.isUsable(act)) {
                val mapView = getMapHost()?.getMapView()
                // isIdle is false when there is no map view or it is still drawing, and both
                // queries take it.
                val isIdle = mapView != null && !mapView.isDrawing

                val layerDb = LayerManager.getInstance(ctx)
                val pastItems = layerDb.getHistoryLayers(isIdle)
                val timestamp = mapView?.tiledMapLayer?.timestamp
                val recentItems = layerDb.getRecentLayers(isIdle, true, timestamp)
                return createGroupData(ctx.getString(ResourceIds.groupTitle), pastItems, recentItems).let {
                    val showAll = AppSettings.isShowAllLayers(act.application)
                    LayerListAdapter(ctx, inflater, it, showAll)
                }
            }
        }

        // Null when the activity is gone or not usable, so no adapter is built.
        return null
    }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val adapter = getAdapter() as ExpandableListAdapter?
        val event = adapter?.getChild(groupPosition, childPosition) as LayerManager.EventType? ?: return false
        // Read before onEventHandled swaps the overlay; -1 means no overlay was shown.
        val currentTimeStamp = getMapHost()?.getOverlayTimestamp(getMapIndex()) ?: -1L

        getMapHost()?.onEventHandled(event, getMapIndex())
        syncCheckedItem()

        // After syncCheckedItem has checked the new layer, the row of the previous layer is
        // unchecked.
        if (currentTimeStamp != -1L) {
            val pos = findItemPosition(currentTimeStamp, getGroupInfo())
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
        getHeaderView().setText(ResourceIds.headerText)

        return v
    }
}
