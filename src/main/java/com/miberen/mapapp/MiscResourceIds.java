/*
 * Static int resource IDs: two are written as literals and two are copied from R.style when the
 * class loads.
 */
package com.miberen.mapapp;

public abstract class MiscResourceIds {
    public static int stringResA = 2131951914;
    public static int stringResB = 2131952886;

    public static int dialogStyle = R.style.dialogStyle;
    public static int popupAnimation = R.style.popupAnimation;
}
