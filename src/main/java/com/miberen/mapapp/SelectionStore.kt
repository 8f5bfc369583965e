package com.miberen.mapapp

/**
 * The ids of the waypoints deleted from the list while the app runs.
 */
object SelectionStore {
    private var items: ArrayList<Long>? = null

    fun items(): ArrayList<Long>? = items

    fun setItems(items: ArrayList<Long>?) {
        this.items = items
    }
}
