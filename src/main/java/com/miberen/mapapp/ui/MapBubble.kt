package com.miberen.mapapp.ui

/** Where a bubble sits beside its anchor point, across. */
enum class HorizontalAlignment { LEFT, CENTER, RIGHT }

/** Where a bubble sits beside its anchor point, up and down: TOP above it, BOTTOM below it. */
enum class VerticalAlignment { TOP, CENTER, BOTTOM }

/**
 * A box drawn on the map beside a point.
 */
interface MapBubble {
    enum class Shape { Rect, RectWithArrow }
}
