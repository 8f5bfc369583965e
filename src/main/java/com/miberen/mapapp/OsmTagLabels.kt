package com.miberen.mapapp

import java.util.Locale

/**
 * Readable labels for OSM tag keys and values.
 */
object OsmTagLabels {

    /**
     * E.g. "fast_food" gives "Fast food".
     */
    fun label(tag: String): String =
        tag.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.ROOT) }
}
