package com.miberen.mapapp.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Row of a [com.miberen.mapapp.SelectionAdapter]: told when its item is selected or not.
 */
open class SelectableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /** Shows the selection state of the row's views. */
    open fun setSelected(selected: Boolean) {}
}
