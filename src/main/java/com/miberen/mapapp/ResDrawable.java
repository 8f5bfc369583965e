package com.miberen.mapapp;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class ResDrawable {
    public static int d0 = R.drawable.d0;
    public static int folder = R.drawable.folder;
    public static int folderIcon = R.drawable.folder_icon;
    public static int help = R.drawable.help;
    public static int ic_menu_add = R.drawable.ic_menu_add;
    public static int icFieldAction = R.drawable.ic_field_action;
    public static int layers = R.drawable.layers;
    public static int manageLayers = R.drawable.manage_layers;
    public static int n0 = R.drawable.n0;
    public static int O = R.drawable.o;
    public static int options = R.drawable.options;
    public static int popupBackground = R.drawable.popup_background;
    public static int restore = R.drawable.restore;
    public static int routes = R.drawable.routes;
    public static int shapes = R.drawable.shapes;
    public static int tracks = R.drawable.tracks;
    public static int tripMaster = R.drawable.trip_master;
    public static int tutorial = R.drawable.tutorial;
    public static int U = R.drawable.u;
    public static int upgrade = R.drawable.upgrade;
    public static int waypoints = R.drawable.waypoints;
}
