/*
 * Holds three literal resource ids as mutable static ints, with no methods.
 */
package com.miberen.mapapp;

public abstract class AppResourceIdsTertiary {

    // 0x7f110000
    public static int resA = 0x7f110000;

    // 0x7f110001
    public static int resB = 0x7f110001;

    public static int resC = 0x7f110006;
}
