package com.miberen.mapapp

/**
 * Told which stored items a list picked for the request [reqCode].
 */
interface ItemsSelectedListener {
    fun onItemsSelected(itemType: ItemSelection.ItemType, reqCode: Int, vararg selectedIDs: Long)
}

/**
 * The kinds of stored items a list picks.
 */
object ItemSelection {
    enum class ItemType { Waypoint, Track, Route }
}
