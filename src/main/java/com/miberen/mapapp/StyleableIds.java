/*
 * Holds int index fields and int arrays as public static, non-final values. The index fields hold
 * small numbers from 0 to 7, and each array lists its numbers in ascending order.
 */
package com.miberen.mapapp;

abstract public class StyleableIds {
    public static int styleIndexA = 1;
    public static int styleIndexB = 2;
    public static int styleIndexC = 3;
    /**
     * A field with no initializer, like this one, takes Java's default value of 0.
     */
    public static int styleIndexE;
    public static int styleIndexb;
    public static int styleIndexc = 1;
    public static int styleIndexe;
    public static int styleIndexf = 2;
    public static int styleIndexh;
    /**
     * styleIndexh through styleIndexo count from 0 to 7 in letter order.
     */
    public static int styleIndexi = 1;
    public static int styleIndexj = 2;
    public static int styleIndexk = 3;
    public static int styleIndexl = 4;
    public static int styleIndexm = 5;
    public static int styleIndexn = 6;
    public static int styleIndexo = 7;
    public static int styleIndexq;
    public static int styleIndexs;
    public static int styleIndext = 1;
    public static int styleIndexu = 2;
    public static int styleIndexv = 3;
    public static int styleIndexw = 4;
    public static int styleIndexz;
    /**
     * The arrays hold between one and eight entries each; attrSetG is the only one with eight.
     */
    public static int[] attrSetA = {2130968912, 2130969654};
    public static int[] attrSetD = {2130968834, 2130968835, 2130969650, 2130969653};
    public static int[] attrSetG = {2130968692, 2130968709, 2130969234, 2130969235, 2130969236, 2130969237, 2130969457, 2130969619};
    public static int[] attrSetP = {2130969552};
    public static int[] attrSetR = {2130968661, 2130968662, 2130968709, 2130969114, 2130969701};
    public static int[] attrSetX = {2130968911, 2130968988, 2130968989, 2130969668};
    public static int[] attrSetY = {2130968963, 2130969206, 2130969467, 2130969482};
    public static int[] attrSetDUpper = {2130969975};
    public static int[] attrSetFUpper = {2130969824};
    public static int[] attrSetGUpper = {2130968711, 2130968712};

}
