/*
 * Builds the checkable overlay tab's expandable list and keeps its check marks in step with the
 * map. createListAdapter gathers up to three groups (tiled layers for the map's SRID, other tiled
 * layers for that SRID, and the map view's overlays) into an ExpandableLayersAdapter, wrapping
 * each child in an OverlayListItem subclass. refreshCheckedItems and onChildClick turn a layer id
 * or an overlay into a flat list position by walking group headers and expanded children, then set
 * the check state at that position. Both refreshCheckedItems and the overlay branch of
 * onChildClick end by telling a ListRefreshable parent whether anything is checked.
 * createListAdapter fills isDisabled, availableLayers and overlayController before it builds any
 * items.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView

import app.routedb.LayerManager
import app.listeners.MapOverlay
import R.ActivityChecks
import com.miberen.mapapp.LayerListAdapter as ExpandableLayersListAdapter

/**
 * Tab fragment for the overlays list (checkable)
 */
class MapTiledAndMapViewOverlaysListTabFragment : BaseTabFragment("mtd.col.groups.tab2", "mtd.lst.pos.tab2") {

    /**
     * Set from the activity in createListAdapter and null before that; every use goes through ?.,
     * so without it there is no map-overlay group and no visibility toggling.
     */
    private var overlayController: OverlayManager? = null
    /**
     * Set from TileSourceFactory.isUnrestricted; while true, isLayerAvailable reports every layer
     * as unavailable.
     */
    private var isDisabled = false
    /**
     * Layer keys from AppContext; isLayerAvailable tests a layer's key for membership here.
     */
    private var availableLayers: List<*>? = null
    /**
     * Flat position of the tiled row that refreshCheckedItems last checked, or -1 if none; it lets
     * the earlier row be unchecked when the active tiled layer changes.
     */
    private var checkedOverlayIndex = -1

    /**
     * Flat list position of the tiled overlay whose id equals layerId, or -1 if it is absent
     * or the adapter is not expandable. Each group header takes one position and children count
     * only when their group is expanded. Example: group 0 expanded with 3 children (positions
     * 1..3) puts group 1's header at 4 and its first child at 5.
     */
    private fun findTiledOverlayPosition(layerId: Long, reuse: ExpansionPosition): Int {
        val adapter = listAdapter as? ExpandableListAdapter ?: return -1
        var pos = -1
        val groupCnt = adapter.groupCount
        for (groupPos in 0 until groupCnt) {
            ++pos
            val isExpanded = expandableListView.isGroupExpanded(groupPos)
            if (isExpanded) {
                val cCnt = adapter.getChildrenCount(groupPos)
                for (i in 0 until cCnt) {
                    val item = adapter.getChild(groupPos, i)
                    ++pos
                    // TiledOverlayListItem is only constructed from a LayerManager.EventType, so
                    // the cast matches its constructor; the first match wins, and reuse gets its
                    // group so callers can test that group's expansion.
                    if (item is TiledOverlayListItem && (item.item as LayerManager.EventType).id == layerId) {
                        reuse.group = groupPos
                        reuse.flat = pos
                        return pos
                    }
                }
            }
        }
        return -1
    }

    /**
     * Uses the same flat walk as findTiledOverlayPosition, but matches MapViewOverlayListItem rows
     * whose item equals overlay. An overlay in a collapsed group yields -1 and leaves reuse
     * unchanged.
     */
    private fun findOverlayPosition(overlay: MapOverlay, reuse: ExpansionPosition): Int {
        val adapter = listAdapter as? ExpandableListAdapter ?: return -1
        var pos = -1
        val groupCnt = adapter.groupCount
        for (groupPos in 0 until groupCnt) {
            ++pos
            val isExpanded = expandableListView.isGroupExpanded(groupPos)
            if (isExpanded) {
                val cCnt = adapter.getChildrenCount(groupPos)
                for (i in 0 until cCnt) {
                    val item = adapter.getChild(groupPos, i)
                    ++pos
                    if (item is MapViewOverlayListItem && item.item == overlay) {
                        reuse.group = groupPos
                        reuse.flat = pos
                        return pos
                    }
                }
            }
        }
        return -1
    }

    /**
     * Always false while isDisabled is set; otherwise true only if the layer's key is in
     * availableLayers, which is read with !! and so must already be loaded by createListAdapter.
     */
    private fun isLayerAvailable(layerInfo: LayerManager.EventType): Boolean {
        return if (isDisabled) false else availableLayers!!.contains(layerInfo.key)
    }

    /**
     * Only a ListRefreshable parent is told, and only whether at least one row is checked, not
     * which rows.
     */
    private fun notifyParentCheckState() {
        val parent = parentFragment
        if (parent is ListRefreshable) {
            val hasChecked = expandableListView.checkedItemCount > 0
            parent.setHasCheckedItems(hasChecked)
        }
    }

    /**
     * Multiple choice lets the active tiled layer and every visible overlay be checked at the same
     * time.
     */
    override fun getChoiceMode() = ExpandableListView.CHOICE_MODE_MULTIPLE

    override fun onRefreshRequested() {
        reloadItems()
    }

    /**
     * Syncs check marks with the map view at mapViewIndex. The current tiled overlay's row is
     * checked and the previous tiled row is unchecked, then each overlay row is checked or cleared
     * from overlay.isVisible. Rows in collapsed groups cannot be located and keep their state.
     * Without a map view only the parent notification runs.
     */
    override fun refreshCheckedItems() {
        val mapManagerHost = mapOverlayHost
        val tileCacheTileMapView = if (mapManagerHost != null) mapManagerHost.getMapView(mapViewIndex) else null
        if (tileCacheTileMapView != null) {
            var pos: Int
            val htl = tileCacheTileMapView.getTiledOverlay()
            if (htl != null) {
                pos = findTiledOverlayPosition(htl.id, expansionPosition)
                if (pos != -1 && expandableListView.isGroupExpanded(expansionPosition.group)) {
                    // Keeps a single tiled row checked: if row 2 was checked and the active layer
                    // is now at row 5, row 2 is cleared before row 5 is set.
                    if (checkedOverlayIndex != -1 && pos != checkedOverlayIndex) {
                        expandableListView.setItemChecked(checkedOverlayIndex, false)
                    }
                    checkedOverlayIndex = pos
                    expandableListView.setItemChecked(checkedOverlayIndex, true)
                }
            } else if (checkedOverlayIndex != -1) {
                expandableListView.setItemChecked(checkedOverlayIndex, false)
            }

            val overlays = overlayController?.getOverlays()
            if (overlays != null && overlays.isNotEmpty()) {
                for (overlay in overlays) {
                    pos = findOverlayPosition(overlay, expansionPosition)
                    if (pos != -1 && expandableListView.isGroupExpanded(expansionPosition.group)) {
                        expandableListView.setItemChecked(pos, overlay.isVisible)
                    }
                }
            }
        }

        notifyParentCheckState()
    }

    /**
     * Returns null when there is no activity or ActivityChecks.isUsable rejects it. Otherwise
     * groups[i] names children[i], and a group is added only when it has items, so indices shift:
     * with no current-SRID layers, the other-layers group becomes group 0.
     */
    override fun createListAdapter(ctx: Context, inflater: LayoutInflater) : ExpandableListAdapter? {
        val act = activity
        if (act != null && ActivityChecks.isUsable(act)) {

            isDisabled = TileSourceFactory.isUnrestricted(act.application)

            availableLayers = AppContext.from(ctx).getLayerKeys()

            overlayController = (activity as MapLayerToggleDialogCallback).getOverlayManager()
            val tileCacheTileMapView = if (mapOverlayHost != null) mapOverlayHost!!.getMapView(mapViewIndex) else null
            // True only when a map view exists and is not drawing; passed as the first argument to
            // both getLayerInfos calls.
            val isMapBusy = tileCacheTileMapView != null && !tileCacheTileMapView.isDrawing()
            val layerManager = LayerManager.getInstance(ctx)

            // EPSG:3857 unless the current map layer reports its own SRID
            val srid = if (activity is MapLayerToggleDialogCallback && tileCacheTileMapView?.getTiledMapLayer() != null) {
                tileCacheTileMapView.getTiledMapLayer()?.srid
                    ?: 3857
            } else 3857

            val groups = ArrayList<String>()
            val children = ArrayList<ArrayList<OverlayListItem>>()

            // *************************************************************************************/
            // Tiled overlays for the current SRID
            // *************************************************************************************/
            val layerList = layerManager.getLayerInfos(isMapBusy, false, true).filter { it.srid == srid }
            if (layerList.isNotEmpty()) {
                groups.add(ctx.getString(ResourceIds.tiledOverlays))

                val itemList = ArrayList<OverlayListItem>()
                // Availability is fixed per item when it is built, so changes show only after the
                // adapter is rebuilt.
                itemList.addAll(layerList.map { e -> TiledOverlayListItem(e, isLayerAvailable(e)) }.toList())
                children.add(itemList)
            }

            // *************************************************************************************/
            // Other tiled overlays for the current SRID
            // *************************************************************************************/
            val lapsedLayerList = layerManager.getLayerInfos(isMapBusy, true, true)
            if (lapsedLayerList.isNotEmpty()) {
                val lapsedWebMercLayers = lapsedLayerList.filter { it.srid == srid }

                if (lapsedWebMercLayers.isNotEmpty()) {
                    groups.add(ctx.getString(ResourceIds.otherTiledOverlays))

                    val itemList = ArrayList<OverlayListItem>()
                    // These rows are always built as unavailable, so their isChecked is false.
                    itemList.addAll(lapsedWebMercLayers.map { e -> TiledOverlayListItem(e, false) }.toList())
                    children.add(itemList)
                }
            }

            // *************************************************************************************/
            // Overlays of the map view
            // *************************************************************************************/
            val overlays = overlayController?.getOverlays()
            if (overlays != null && overlays.isNotEmpty()) {
                groups.add(ctx.getString(ResourceIds.mapOverlays))

                val itemList = ArrayList<OverlayListItem>()
                itemList.addAll(overlays.map { overlay -> MapViewOverlayListItem(overlay) }.toList())
                children.add(itemList)
            }

            return ExpandableLayersAdapter(ctx, inflater, groups, children)
        }

        return null
    }

    /**
     * Consumes the click whenever the adapter is expandable. A tiled-layer row is handed to the
     * host's onEventHandled and the checks are then re-derived from the map. A map-overlay row
     * flips its visibility through the controller and updates only its own row.
     */
    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val adapter = listAdapter as? ExpandableListAdapter
        if (adapter != null) {
            // createListAdapter builds only OverlayListItem children, so this cast matches.
            val child = adapter.getChild(groupPosition, childPosition) as OverlayListItem

            if (child.item is LayerManager.EventType) {
                val activity = mapOverlayHost
                activity?.onEventHandled(
                    child.item as LayerManager.EventType,
                    mapViewIndex
                )

                // The host decides which tiled layer ends up active, so all checks are re-read
                // rather than set from the click.
                refreshCheckedItems()
            } else if (child.item is MapOverlay) {
                val o = child.item as MapOverlay

                // Toggles visibility and then re-locates the row for setItemChecked.
                overlayController?.setOverlayVisible(o, !o.isVisible)
                val pos = findOverlayPosition(o, expansionPosition)
                // o.isVisible is read after the toggle, so the row shows the new state; -1 means
                // the row's group is collapsed.
                if (pos != -1) expandableListView.setItemChecked(pos, o.isVisible)
                notifyParentCheckState()
            }

            return true
        }

        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)

        // statusTextView is used only after super.onCreateView has built the view.
        statusTextView.setText(ResourceIds.overlaysStatus)

        return v
    }

    /**
     * Inner class, because its title comes from the fragment's overlayController; it is empty when
     * the controller is null. Its three flags start false and are not changed here, so these rows
     * report disabled (getChildView then uses checkOffIndicator), unchecked and with no indicator.
     */
    private inner class MapViewOverlayListItem(overlay: MapOverlay) : OverlayListItem(overlay) {

        private var hideCheckbox = false
        private var checked = false
        private var enabled = false

        override fun getTitle(ctx: Context): String {
            return overlayController?.getOverlayName(ctx, item as MapOverlay) ?: ""
        }

        override fun isEnabled(): Boolean {
            return enabled
        }

        override fun isIndicatorVisible(): Boolean {
            return hideCheckbox
        }

        override fun isChecked(): Boolean {
            return checked
        }
    }

    /**
     * Shows the indicator for layers that are not built in; isChecked returns the availability
     * passed at construction.
     */
    private class TiledOverlayListItem(
        overlay: LayerManager.EventType,
        private val available: Boolean
    ) :
        OverlayListItem(overlay) {

        private val hideCheckbox = !overlay.isBuiltIn

        override fun getTitle(ctx: Context): String {
            return (item as LayerManager.EventType).label
        }

        override fun isIndicatorVisible(): Boolean {
            return hideCheckbox
        }

        override fun isChecked(): Boolean {
            return available
        }
    }

    /**
     * Serves the parallel lists, where groups[i] heads children[i], so both lists must have the
     * same length. Group and child ids are their positions.
     */
    class ExpandableLayersAdapter(
        private val ctx: Context,
        private val inflater: LayoutInflater,
        private val groups: ArrayList<String>,
        private val children: ArrayList<ArrayList<OverlayListItem>>
    ) :
        BaseExpandableListAdapter() {

        private var checkOnIndicator = -1
        private var checkOffIndicator = -1

        ///////////////////////////////////////////////////////////
        // Constructor
        ///////////////////////////////////////////////////////////
        init {
            // One TypedValue is reused, and each resourceId is read right after its own resolve:
            // the single-choice indicator goes to checkOnIndicator and the multiple-choice one to
            // checkOffIndicator.
            val outValue = TypedValue()
            val theme = ctx.theme
            theme.resolveAttribute(android.R.attr.listChoiceIndicatorSingle, outValue, true)
            checkOnIndicator = outValue.resourceId

            theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, outValue, true)
            checkOffIndicator = outValue.resourceId
        }

        ///////////////////////////////////////////////////////////
        // Override
        ///////////////////////////////////////////////////////////
        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return children[groupPosition][childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val v: View
            val holder: ExpandableLayersListAdapter.ViewHolderChild

            // New views store a ViewHolderChild in their tag, and recycled views read it back, so
            // convertView must come from this method.
            if (convertView == null) {
                v = inflater.inflate(AppResourceIds.layerListChildItem, null)

                holder = ExpandableLayersListAdapter.ViewHolderChild()
                holder.textView = v.findViewById<View?>(android.R.id.text1) as CheckedTextView
                holder.checkButton = v.findViewById(ViewIds.actionButton)
                holder.indicatorView = v.findViewById(ViewIds.indicatorImage)

                v.tag = holder
            } else {
                v = convertView
                holder = convertView.tag as ExpandableLayersListAdapter.ViewHolderChild
            }

            val o = getChild(groupPosition, childPosition) as OverlayListItem

            holder.textView.text = o.getTitle(ctx)
            holder.textView.setCheckMarkDrawable(if (o.isEnabled()) checkOnIndicator else checkOffIndicator)
            val checked = o.isChecked()
            // The indicator shows when the item asks for it or is checked, open if checked and
            // closed otherwise. For example, an unavailable tiled layer that is not built in shows
            // closed, and an available built-in one shows open.
            val showIndicator = o.isIndicatorVisible() || checked
            holder.indicatorView.visibility = if (showIndicator) View.VISIBLE else View.GONE
            if (showIndicator) {
                holder.indicatorView.setImageResource(if (checked) DrawableIds.groupIndicatorOpen else DrawableIds.groupIndicatorClosed)
            }

            return v
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return children[groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groups[groupPosition]
        }

        override fun getGroupCount(): Int {
            return groups.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(
            groupPosition: Int,
            expanded: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val v: View
            val holder: ExpandableLayersListAdapter.ViewHolderGroup

            // Same tag-held holder pattern as getChildView, with ViewHolderGroup.
            if (convertView == null) {
                v = inflater.inflate(AppResourceIds.layerListGroupItem, null)

                holder = ExpandableLayersListAdapter.ViewHolderGroup()
                holder.textView = v.findViewById(ViewIds.groupTitle)

                v.tag = holder
            } else {
                v = convertView
                holder = convertView.tag as ExpandableLayersListAdapter.ViewHolderGroup
            }

            val group = getGroup(groupPosition).toString()
            holder.textView.text = group
            return v
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * Every child counts as selectable, so child rows stay clickable and their clicks reach
         * onChildClick.
         */
        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

    /**
     * Holds either a LayerManager.EventType or a MapOverlay in item, and the fragment branches on
     * that runtime type. isEnabled defaults to true; subclasses supply the title, indicator and
     * checked state.
     */
    abstract class OverlayListItem(item: Any) {
        val item: Any
        private val enabled = true

        init {
            this.item = item
        }

        abstract fun getTitle(ctx: Context): String

        open fun isEnabled(): Boolean {
            return enabled
        }

        abstract fun isIndicatorVisible(): Boolean

        abstract fun isChecked(): Boolean
    }
}
