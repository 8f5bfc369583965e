package com.miberen.mapapp.ui

import android.app.Activity
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.miberen.mapapp.ItemListFragment
import com.miberen.mapapp.ShapeItem
import com.miberen.mapapp.ViewIds
import R.UnitFormatter
import R.setStringOrHide

/**
 * Rows of the shapes list: name, description and, when the current location is known, the
 * distance to the shape (its "length" property).
 */
class ShapeListAdapter(
    private val activity: Activity,
    private val inflater: LayoutInflater,
    private val layoutRes: Int,
    items: List<ShapeItem>
) : ArrayAdapter<ShapeItem>(activity, layoutRes, ArrayList(items)) {

    private var currentLocation: Location? = null
    private var listener: ItemListFragment? = null

    fun setCurrentLocation(loc: Location) {
        currentLocation = loc
    }

    fun setItemClickListener(l: ItemListFragment) {
        listener = l
    }

    fun findPositionById(id: Long): Int = (0 until count).firstOrNull { getItem(it)?.id == id } ?: -1

    fun getItemById(id: Long): ShapeItem? = findPositionById(id).takeIf { it >= 0 }?.let { getItem(it) }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: inflater.inflate(layoutRes, parent, false)
        val item = getItem(position)!!
        v.findViewById<TextView>(ViewIds.title).text = item.name
        v.findViewById<TextView>(ViewIds.subtitle).setStringOrHide(item.description)
        val length = item.getExtra("length") as? Float
        v.findViewById<TextView>(ViewIds.distance).setStringOrHide(
            if (currentLocation != null && length != null) UnitFormatter.formatDistance(length.toDouble(), null).format(activity) else null
        )
        v.setOnClickListener { listener?.onItemClick(item, false) }
        v.setOnLongClickListener {
            listener?.onItemClick(item, true)
            true
        }
        return v
    }
}
