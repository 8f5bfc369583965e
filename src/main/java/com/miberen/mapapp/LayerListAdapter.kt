package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.routedb.LayerManager

/**
 * The rows of a layer list: a row per group title and a checkable row per layer, whose button
 * shows what the layer says about itself ([MapLayerList.show]). Hidden layers are left out
 * unless [showAll].
 */
class LayerListAdapter(
    private val ctx: Context,
    private val inflater: LayoutInflater,
    data: BaseTabFragment.GroupsAndChildren,
    showAll: Boolean
) : BaseExpandableListAdapter() {

    private val groups = data.groups
    private val children = data.children.map { c -> if (showAll) c else c.filter { !it.isHidden } }

    override fun getGroupCount() = groups.size

    override fun getChildrenCount(groupPosition: Int) = children[groupPosition].size

    override fun getGroup(groupPosition: Int): String = groups[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): LayerManager.EventType = children[groupPosition][childPosition]

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int) = getChild(groupPosition, childPosition).id

    override fun hasStableIds() = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: inflater.inflate(AppResourceIds.layerListGroupItem, parent, false)
        v.findViewById<TextView>(ViewIds.groupTitle).text = groups[groupPosition]
        return v
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: inflater.inflate(AppResourceIds.layerListChildItem, parent, false)
        val layer = getChild(groupPosition, childPosition)
        v.findViewById<TextView>(android.R.id.text1).text = layer.label
        v.findViewById<View>(ViewIds.indicatorImage).visibility = View.GONE
        v.findViewById<View>(ViewIds.actionButton).setOnClickListener {
            val act = ctx as? FragmentActivity ?: return@setOnClickListener
            LayerManager.getInstance(act).createLayer(act, layer)?.let { MapLayerList.show(act, it) }
        }
        return v
    }

    /** The views of a child row (MapTiledAndMapViewOverlaysListTabFragment). */
    class ViewHolderChild {
        lateinit var textView: CheckedTextView
        lateinit var checkButton: View
        lateinit var indicatorView: ImageView
    }

    /** The view of a group row. */
    class ViewHolderGroup {
        lateinit var textView: TextView
    }
}
