package com.miberen.mapapp;

/**
 * Ids of the bindable properties of the form models (LayerSettingsViewModel), as the layouts'
 * bindings (package databinding) observe them; 0 stands for all.
 */
public class BR {
    public static final int _all = 0;
    public static final int baseUrl = 1;
    public static final int urlSuffix = 2;
    public static final int layerName = 3;
    public static final int localCacheName = 4;
    public static final int cachable = 5;
    public static final int overlay = 6;
    public static final int previewEnabled = 7;
    public static final int termsVisible = 8;
    public static final int termsVisibility = 9;
    public static final int imageExtIndex = 10;
    public static final int tilingSchemeIndex = 11;
    public static final int termsText = 12;
}
