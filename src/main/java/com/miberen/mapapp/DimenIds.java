/*
 * Holds a fixed set of int identifiers as public static fields, one for each letter from A to X,
 * 24 in all.
 */
package com.miberen.mapapp;

/**
 * The fields are not final, so they are not compile-time constants: a caller reads the current
 * value at run time instead of having the number inlined.
 */
abstract public class DimenIds {
    public static int dimenResA = 2132148231;
    public static int dimenResB = 2132148232;
    public static int dimenResC = 2132148233;
    public static int dimenResD = 2132148234;
    public static int dimenResE = 2132148235;
    public static int dimenResF = 2132148236;
    public static int dimenResG = 2132148237;
    public static int dimenResH = 2132148238;
    public static int dimenResI = 2132148239;
    public static int dimenResJ = 2132148240;
    public static int dimenResK = 2132148241;
    public static int dimenResL = 2132148242;
    public static int dimenResM = 2132148243;
    public static int dimenResN = 2132148244;
    public static int dimenResO = 2132148245;
    /**
     * Values rise by one per letter except at this step: dimenResO to dimenResP rises by two, so
     * no field holds the value between them.
     */
    public static int dimenResP = 2132148247;
    public static int dimenResQ = 2132148248;
    public static int dimenResR = 2132148249;
    public static int dimenResS = 2132148250;
    public static int dimenResT = 2132148251;
    public static int dimenResU = 2132148252;
    public static int dimenResV = 2132148253;
    public static int dimenResW = 2132148254;
    public static int dimenResX = 2132148255;
}
