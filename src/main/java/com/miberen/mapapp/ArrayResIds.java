package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class ArrayResIds {
    public static int imageExtensions = R.array.imageExtensions;
    public static int palette = R.array.palette;
    public static int tilingSchemes = R.array.tilingSchemes;
}
