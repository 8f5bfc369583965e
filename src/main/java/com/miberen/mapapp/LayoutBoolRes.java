package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class LayoutBoolRes {
    public static int batteryOptimization = R.bool.batteryOptimization;
    public static int drawerFlag = R.bool.drawerFlag;
    public static int dualPane = R.bool.dualPane;
    public static int euAdsConsent = R.bool.euAdsConsent;
    public static int ratingDialogEnabled = R.bool.ratingDialogEnabled;
    public static int twoPane = R.bool.twoPane;
}
