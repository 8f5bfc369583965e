package com.miberen.mapapp

import utils.StringUtils

/**
 * Texts of map labels.
 */
object CM {
    private const val MAX_LENGTH = 24

    /** [label] as shown in a legend: longer labels are cut and end in an ellipsis. */
    fun displayName(label: String): String = StringUtils.abbreviate(label, MAX_LENGTH)
}
