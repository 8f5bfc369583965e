package com.miberen.mapapp

import model.RouteBundle

/**
 * The route edited on the map while the save dialog (dialogs.SaveRouteDialogFragment) names it.
 */
object RouteCache {
    var route: RouteBundle? = null
        private set

    fun put(route: RouteBundle) {
        this.route = route
    }
}
