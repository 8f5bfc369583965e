package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class StringIds {
    public static int capsPageHint = R.string.capsPageHint;
    public static int capsPageTitle = R.string.capsPageTitle;
    public static int discard = R.string.discard;
    public static int saveNewRoute = R.string.saveNewRoute;
    public static int saveRoute = R.string.saveRoute;
}
