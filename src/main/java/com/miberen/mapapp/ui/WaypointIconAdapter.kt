package com.miberen.mapapp.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.WaypointIconProvider

/**
 * Shows the waypoint icons of [category] in [rv], in a row when [horizontal]; a tap on one hands
 * it to [onPick].
 */
class WaypointIconAdapter(
    ctx: Context,
    rv: RecyclerView,
    category: WaypointIconProvider.Category,
    horizontal: Boolean,
    private val onPick: (WaypointIconProvider.IconSpec) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val icons = WaypointIconProvider.IconSpec.entries.filter { it.category == category }
    private val size = (40 * ctx.resources.displayMetrics.density).toInt()

    init {
        rv.layoutManager = LinearLayoutManager(ctx, if (horizontal) LinearLayoutManager.HORIZONTAL else LinearLayoutManager.VERTICAL, false)
        rv.adapter = this
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(ImageView(parent.context).apply { layoutParams = ViewGroup.LayoutParams(size, size) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val icon = icons[position]
        (holder.itemView as ImageView).setImageResource(icon.drawableRes)
        holder.itemView.setOnClickListener { onPick(icon) }
    }

    override fun getItemCount() = icons.size
}
