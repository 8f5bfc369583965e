package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class ResString {
    public static int add_wp = R.string.add_wp;
    public static int edit_coordinates = R.string.edit_coordinates;
    public static int measure = R.string.measure;
    public static int navigate_to_wp = R.string.navigate_to_wp;
    public static int share = R.string.share;
    public static int toggle_view = R.string.toggle_view;
    public static int track_to_wp = R.string.track_to_wp;
}
