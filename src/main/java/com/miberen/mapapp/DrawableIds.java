package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class DrawableIds {
    public static int groupIndicatorClosed = R.drawable.group_indicator_closed;
    public static int groupIndicatorOpen = R.drawable.group_indicator_open;
}
