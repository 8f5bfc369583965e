package com.miberen.mapapp.ui

import android.app.Activity
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.miberen.mapapp.ItemListFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.ResDrawable
import com.miberen.mapapp.WaypointIconProvider
import model.Waypoint
import R.DateUtils
import R.MeasureValue
import R.UnitFormatter
import R.setStringOrHide

/**
 * Rows of the waypoint list fragment: icon (a tap selects the row), date, name, description and
 * the distance ("length") from the device.
 */
class WaypointListAdapter(activity: Activity, private val inflater: LayoutInflater, items: List<Waypoint>) :
    ArrayAdapter<Waypoint>(activity, R.layout.li_2l, ArrayList(items)) {

    private val icons = WaypointIconProvider(activity)
    private val distance = MeasureValue()
    private var fragment: ItemListFragment? = null

    private var location: Location? = null

    /** The device's position the rows' distances were computed from. */
    fun setCurrentLocation(location: Location?) {
        this.location = location
    }

    /** The list the rows belong to; a tap on a row's icon selects it there. */
    fun setContext(fragment: ItemListFragment) {
        this.fragment = fragment
    }

    fun getPositionOf(id: Long): Int = (0 until count).firstOrNull { getItem(it)?.id == id } ?: -1

    fun getItemById(id: Long): Waypoint? = getPositionOf(id).takeIf { it >= 0 }?.let { getItem(it) }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: inflater.inflate(R.layout.li_2l, parent, false)
        val wp = getItem(position)!!
        val photo = v.findViewById<SelectableImageView>(R.id.photo)
        if (wp.isFolder) photo.setImageResource(ResDrawable.folder)
        else icons.getIcon(wp.iconId)?.let { photo.setImageResource(it.drawableRes) } ?: photo.setImageDrawable(null)
        photo.isChecked = (parent as? ListView)?.isItemChecked(position) == true
        photo.setOnClickListener { fragment?.onItemClick(wp, true) }
        v.findViewById<TextView>(R.id.title).text = DateUtils.formatDateTime(wp.time)
        v.findViewById<TextView>(R.id.subtitle).text = wp.name
        v.findViewById<TextView>(R.id.note).setStringOrHide(wp.description)
        v.findViewById<TextView>(R.id.coords).visibility = View.GONE
        v.findViewById<TextView>(R.id.distance).setStringOrHide(
            (wp.getExtra("length") as? Number)?.let { UnitFormatter.formatDistance(it.toDouble(), distance).format(context) }
        )
        return v
    }
}
