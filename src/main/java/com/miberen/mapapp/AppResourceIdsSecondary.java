/*
 * Groups ten literal resource ids with four ids taken from R.plurals, all as public static
 * non-final int fields of an abstract class with no methods.
 */
package com.miberen.mapapp;

public abstract class AppResourceIdsSecondary {

    public static int resA = 0x7f100001;

    public static int resB = 0x7f100002;

    public static int resC = 0x7f100003;

    public static int resD = 0x7f100004;

    public static int resE = 0x7f100008;

    public static int resF = 0x7f100009;

    public static int resG = 0x7f10000b;

    public static int resH = 0x7f10000d;

    public static int resI = 0x7f10000e;

    public static int resJ = 0x7f10000f;

    /**
     * These four read the generated R.plurals ids when the class is initialized, so they follow
     * resource changes; the literals above do not.
     */
    public static int pointCountPlural = R.plurals.pointCountPlural;
    public static int shapesCount = R.plurals.shapesCount;
    public static int trackSegments = R.plurals.trackSegments;
    public static int wms_layer_res_count = R.plurals.wms_layer_res_count;
}
