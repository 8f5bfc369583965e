package com.miberen.mapapp

import model.ListItem

/**
 * The orders of the item lists.
 */
object ItemComparators {

    /** By name, ignoring case. */
    class ByName : Comparator<ListItem> {
        override fun compare(a: ListItem, b: ListItem) = String.CASE_INSENSITIVE_ORDER.compare(a.name ?: "", b.name ?: "")
    }

    /** Newest first. */
    class ByDate : Comparator<ListItem> {
        override fun compare(a: ListItem, b: ListItem) = b.time.compareTo(a.time)
    }

    /** By the number in the extra [key], smallest first; items without it last. */
    class ByProperty(private val key: String) : Comparator<ListItem> {
        override fun compare(a: ListItem, b: ListItem): Int {
            val va = a.getExtra(key) as? Number
            val vb = b.getExtra(key) as? Number
            return when {
                va == null -> if (vb == null) 0 else 1
                vb == null -> -1
                else -> va.toDouble().compareTo(vb.toDouble())
            }
        }
    }
}
