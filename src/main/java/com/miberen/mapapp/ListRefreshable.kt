package com.miberen.mapapp

/**
 * A parent of a layer list that wants to know whether the list has checked rows.
 */
interface ListRefreshable {
    fun setHasCheckedItems(hasCheckedItems: Boolean)
}
