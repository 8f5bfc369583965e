/*
 * Lists map layers in an expandable list and switches the map's active overlay when a layer row is
 * clicked. createListAdapter builds the groups from the layer manager's standard and custom layer
 * infos. refreshCheckedItems and onChildClick both look up the row matching the host's current
 * overlay timestamp. A click moves the check mark from the old layer to the new one only after the
 * host accepts the dispatched event.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import app.routedb.LayerManager
import R.ActivityChecks

open class BaseLayerTabFragment : BaseTabFragment("mtd.col.groups.tab0", "mtd.lst.pos.tab0") {

    override fun refreshCheckedItems() {
        val controller = mapOverlayHost
        val timestamp = controller?.getOverlayTimestamp(mapViewIndex)

        // findItemPosition returns -1 when no row matches the timestamp, and the check is only set
        // if the group at expansionPosition is expanded.
        val pos = findItemPosition(timestamp, expansionPosition)
        if (pos != -1) {
            if (getExpandableListView().isGroupExpanded(expansionPosition.group)) {
                getExpandableListView().setItemChecked(pos, true)
            }
        }
    }

    override fun createListAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val activity = activity
        // Returning null here is what makes the activity!! below hold.
        if (!ActivityChecks.isUsable(activity))//safety check
            return null
        val controller = mapOverlayHost
        val extMapView = controller?.getMapView()
        // Heavy loading is allowed only when a map view exists and is not drawing, so a missing
        // host or map view gives false.
        val allowHeavyLifting = extMapView != null && !extMapView.isDrawing()
        val layerManager = LayerManager.getInstance(ctx)
        val layerGroup = layerManager.getLayerInfos(allowHeavyLifting)
        // The call with true gives the custom layers, which are kept as a separate group.
        val customLayerGroup = layerManager.getLayerInfos(allowHeavyLifting, true)
        val txtNoGroup = ctx.getString(ResourceIds.layersGroupTitle)
        val groupsAndChildren = createGroupsAndChildren(txtNoGroup, layerGroup, customLayerGroup)
        return createGroupsAdapter(activity!!, inflater, groupsAndChildren)
    }


    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val adapter = listAdapter as ExpandableListAdapter?
        val et = adapter?.getChild(groupPosition, childPosition) as LayerManager.EventType
        val controller = mapOverlayHost
        // With no host, currTs is -1.
        val currTs = controller?.getOverlayTimestamp(mapViewIndex) ?: -1L
        if (et.id == currTs)
            // Clicking the layer that is already active does nothing and reports the click as
            // unhandled.
            return false

        // The host decides whether the event was used; without a host, the click is not handled.
        val used = mapOverlayHost?.onEventDispatched(et, mapViewIndex) ?: false
        if (!used) return false

        val newPos = findItemPosition(et.id, expansionPosition)
        // The new row is checked before the old row is unchecked, and then listeners are told
        // through onLayerChanged.
        getExpandableListView().setItemChecked(newPos, true)
        val oldPos = findItemPosition(currTs, expansionPosition)
        getExpandableListView().setItemChecked(oldPos, false)
        onLayerChanged()

        return true
    }

    /**
     * Creates a new [LayerListAdapter] instance.
     *
     * @param activity The associated hosting activity.
     * @param inflater The inflater.
     * @param groupsAndChildrenInfo Group information.
     * @return [LayerListAdapter] instance.
     */
    open fun createGroupsAdapter(activity: Activity, inflater: LayoutInflater, groupsAndChildrenInfo: BaseTabFragment.GroupsAndChildren): LayerListAdapter {
        // The show-all-layers setting is read once, when the adapter is created.
        return LayerListAdapter(activity, inflater, groupsAndChildrenInfo, AppSettings.isShowAllLayers(activity.application))
    }
}
