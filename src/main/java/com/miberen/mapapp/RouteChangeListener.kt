package com.miberen.mapapp

/**
 * Told by the stores (routes, tracks, waypoints) when stored items change.
 */
interface RouteChangeListener {

    enum class ChangeKind { ROUTE, TRACK, WAYPOINT }

    /** The items [ids] of kind [type] were added or changed. */
    fun onItemsChanged(type: ChangeKind, ids: LongArray)

    /** The items [ids] of kind [type] were deleted. */
    fun onItemsRemoved(type: ChangeKind, ids: LongArray) {}
}
