package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class StringArrayRes {
    public static int ignoredProviders = R.array.ignoredProviders;
}
