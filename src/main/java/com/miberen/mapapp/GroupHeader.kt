package com.miberen.mapapp

import app.routedb.LayerManager

/**
 * The head of a group of a layer tab as [BaseTabFragment.addGroup] collects them: the group's
 * title and the number of layers that follow it.
 */
class GroupHeader(title: String, val size: Int) : LayerManager.EventType(-1, null, title, 0, true, null) {

    /** The fixed groups of the tabs. */
    enum class LayerType(val titleRes: Int) {
        STANDARD(R.string.layers_standard), SPECIAL(R.string.layers_special)
    }
}
