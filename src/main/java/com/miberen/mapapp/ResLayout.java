package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class ResLayout {
    public static int li_2l = R.layout.li_2l;
}
