package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class StringResIds {
    public static int A0 = R.string.A0;
    public static int b = R.string.b;
    public static int b3 = R.string.b3;
    public static int B5 = R.string.B5;
    public static int city = R.string.city;
    public static int coordFormatUnavailable = R.string.coordFormatUnavailable;
    public static int d = R.string.d;
    public static int featureUnavailable = R.string.featureUnavailable;
    public static int G1 = R.string.G1;
    public static int g3 = R.string.g3;
    public static int incompatibleCoordSettings = R.string.incompatibleCoordSettings;
    public static int j5 = R.string.j5;
    public static int L3 = R.string.L3;
    public static int L6 = R.string.L6;
    public static int P0 = R.string.P0;
    public static int q3 = R.string.q3;
    public static int restart = R.string.restart;
    public static int restartRequired = R.string.restartRequired;
    public static int s = R.string.s;
    public static int s1 = R.string.s1;
    public static int s5 = R.string.s5;
    public static int t1 = R.string.t1;
    public static int x3 = R.string.x3;
    public static int x5 = R.string.x5;
    public static int y6 = R.string.y6;
}
