package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class ColorRes {
    public static int colorAccent = R.color.colorAccent;
    public static int colorBorder = R.color.colorBorder;
    public static int colorHighlight = R.color.colorHighlight;
    public static int colorLabel = R.color.colorLabel;
    public static int colorOutline = R.color.colorOutline;
    public static int colorPrimary = R.color.colorPrimary;
    public static int colorStroke = R.color.colorStroke;
    public static int colorStrokeAlt = R.color.colorStrokeAlt;
}
