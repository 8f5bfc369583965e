/*
 * Keeps fixed BoundingBox presets as static fields built once when the class loads;
 * getNormalBounds and getCompactBounds return the same stored instance on every call, so all
 * callers share one object.
 */
package com.miberen.mapapp;

import geo.BoundingBox;

/**
 * Some preset bounds for areas of the map.
 */
public abstract class BoundsPresets {

    public final static BoundingBox normalBounds =
            new BoundingBox(71.3078, 31.3550, 57.8097, 4.0649);

    public static BoundingBox getNormalBounds(){
        return normalBounds;
    }

    private final static BoundingBox extendedBounds =
            new BoundingBox(80.8500, 31.3550, 57.8097, 4.0649);

    public final static BoundingBox compactBounds =
            new BoundingBox(66.7000, 17.9000, 57.25, 2.32);

    public static BoundingBox getCompactBounds(){
        return compactBounds;
    }
}
