/*
 * Holds one literal resource id as a mutable static int in an abstract class.
 */
package com.miberen.mapapp;

public abstract class AppResourceIdsExtra {

    public static int resIdA = 0x7f0f0000;
}
