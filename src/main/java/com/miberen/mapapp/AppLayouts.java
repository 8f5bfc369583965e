package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class AppLayouts {
    public static int attribution_view = R.layout.attribution_view;
    public static int google_attribution_view = R.layout.google_attribution_view;
}
