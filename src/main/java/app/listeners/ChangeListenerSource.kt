package app.listeners

import com.miberen.mapapp.RouteChangeListener

/**
 * A store that tells [RouteChangeListener]s about its changes.
 */
interface ChangeListenerSource {
    fun addChangeListener(l: RouteChangeListener)

    fun removeChangeListener(l: RouteChangeListener): Boolean
}
