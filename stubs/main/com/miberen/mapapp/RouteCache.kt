/*
 * Stand-in: the route being saved after editing on the map (see dialogs.SaveRouteDialogFragment,
 * a stand-in).
 */
package com.miberen.mapapp

import model.RouteBundle

object RouteCache {
    var route: RouteBundle? = null
        private set

    fun put(route: RouteBundle) {
        this.route = route
    }
}
