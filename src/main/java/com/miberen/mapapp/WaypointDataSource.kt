package com.miberen.mapapp

import model.Waypoint

/**
 * The waypoint list of a [ListFragmentActivity]: [WaypointListFragment].
 */
class WaypointDataSource : ListFragmentActivity.DataSource<Waypoint> {
    override fun createFragment() = WaypointListFragment()
}
