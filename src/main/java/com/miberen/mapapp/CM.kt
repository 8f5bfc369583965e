package com.miberen.mapapp

/**
 * Texts of map labels.
 */
object CM {
    private const val MAX_LENGTH = 24

    /** [label] as shown in a legend: longer labels are cut and end in an ellipsis. */
    fun displayName(label: String): String = if (label.length <= MAX_LENGTH) label else label.take(MAX_LENGTH - 1) + "…"
}
