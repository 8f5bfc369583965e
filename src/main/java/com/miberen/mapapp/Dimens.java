package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class Dimens {
    public static int spot_bitmap_size = R.dimen.spot_bitmap_size;
}
