package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class ResBool {
    public static int g = R.bool.g;
}
