/*
 * Declares what a map view offers: overlays, conversion between screen and geographic coordinates,
 * zooming, panning, tile counts and drawing into a bitmap. Most members are abstract. The default
 * methods route through the nested ZoomOpsHelper, whose static methods read a bit mask that says
 * which arguments to replace with fixed values before calling the abstract method on the same
 * view. OverlayPosition supplies the placement values for addOverlayWithOrder.
 */
package com.miberen.mapapp;

import geo.BoundingBox;
import geo.GeoPoint;
import geo.GeoPoint2;
import geo.ScreenPoint;
import app.listeners.MapOverlay;
import actions.ZoomToBoundsAction;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;

import java.io.File;
import java.util.List;

public interface MapView {

    // Applies the Kotlin default arguments of the interface methods.
    abstract class ZoomOpsHelper {
        /**
         * Bits 16, 32 and 64 of i2 replace d, d2 and i with 0.0, 0.0 and 0. Lower bits are not
         * tested, so the first four arguments always pass through. With i2 = 48, init gets 0.0 for
         * both doubles but keeps i. A non-null obj throws before init runs.
         */
        public static void defaultInit(MapView mapView, Context context, File file, TiledMapLayer tiledMapLayer, TileMapViewCallback tileMapViewCallback, double d, double d2, int i, int i2, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: init");
            }
            mapView.init(context, file, tiledMapLayer, tileMapViewCallback, (i2 & 16) != 0 ? 0.0d : d, (i2 & 32) != 0 ? 0.0d : d2, (i2 & 64) != 0 ? 0 : i);
        }

        /**
         * When bit 1 of i is set, the caller's geoPoint is ignored, even if it is non-null, and a
         * fresh GeoPoint goes to getMapCenter instead.
         */
        public static GeoPoint defaultMapCenter(MapView mapView, GeoPoint geoPoint, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapCenter");
            }
            if ((i & 1) != 0) {
                geoPoint = new GeoPoint();
            }
            return mapView.getMapCenter(geoPoint);
        }

        /**
         * Bit 1 replaces p with null whatever the caller passed; what a null point means is left
         * to the implementation of zoomIn(ScreenPoint).
         */
        public static boolean defaultZoomIn(MapView mapView, ScreenPoint p, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: zoomIn");
            }
            if ((i & 1) != 0) {
                p = null;
            }
            return mapView.zoomIn(p);
        }

        /**
         * Applies the same rule as defaultZoomIn, but to zoomOut.
         */
        public static boolean defaultZoomOut(MapView mapView, ScreenPoint p, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: zoomOut");
            }
            if ((i & 1) != 0) {
                p = null;
            }
            return mapView.zoomOut(p);
        }

        /**
         * Bit 1 swaps in a new BoundingBox, as defaultMapCenter does with GeoPoint.
         */
        public static BoundingBox defaultVisibleBoundingBox(MapView mapView, BoundingBox boundingBox, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getVisibleBoundingBox");
            }
            if ((i & 1) != 0) {
                boundingBox = new BoundingBox();
            }
            return mapView.getVisibleBoundingBox(boundingBox);
        }

        /**
         * Bits 4, 8 and 16 default f and f2 to 0.0f and z to true, while d and d2 always pass as
         * given. For example, i = 20 sets f to 0.0f and z to true, and f2 keeps its value.
         */
        public static boolean defaultMoveMap(MapView mapView, double d, double d2, float f, float f2, boolean z, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: moveMap");
            }
            return mapView.moveMap(d, d2, (i & 4) != 0 ? 0.0f : f, (i & 8) != 0 ? 0.0f : f2, (i & 16) != 0 ? true : z);
        }
    }

    enum OverlayPosition {
        GROUND,
        TOPMOST;

        /**
         * Kotlin's entries list, built from values() in declaration order: GROUND, then TOPMOST.
         * It is private, so only this enum can read it.
         */
        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }

    void addOverlay(MapOverlay mapOverlay);
    void addMapOverlay(MapOverlay mapOverlay);
    void addOverlayWithOrder(MapOverlay mapOverlay, OverlayPosition overlayPosition);
    void centerOn(double d, double d2);
    int countTilesIn(BoundingBox boundingBox);
    void drawBitmap(Bitmap bitmap, int i, int i2, float f, List<Class<?>> list);
    float getBaseScale();
    float getHeading();
    List getMapOverlays();
    GeoPoint getMapCenter(GeoPoint geoPoint);
    float getMapRotation();
    double getMetersPerPixel();
    float getOverZoomFactor();
    int getPendingRequestsCount();
    TiledMapLayer getTiledMapLayer();
    TiledMapLayer getTiledOverlay();
    int getUniqueTileZoomLevel();
    BoundingBox getVisibleBoundingBox(BoundingBox boundingBox);
    List getViewOverlays();
    int getZoomLevel();
    int getZoomLevelAdjustedToESPGS3857();
    boolean hasOverlay(MapOverlay mapOverlay);
    void init(Context context, File file, TiledMapLayer tiledMapLayer, TileMapViewCallback tileMapViewCallback, double d, double d2, int i);
    void invalidate();
    void invalidateRect(Rect rect);
    boolean isDrawing();
    boolean isOffline();
    boolean isReady();
    boolean isValidZoomLevel(int i);
    boolean moveMap(double d, double d2, float f, float f2, boolean z);
    void recycle();
    void redraw();
    boolean removeOverlay(MapOverlay mapOverlay);
    void renderToBitmap(Bitmap bitmap);
    void resetView();
    boolean zoomIn(ScreenPoint screenPoint);
    boolean zoomOut(ScreenPoint screenPoint);

    /**
     * Passes mask 1 and a null marker, so the helper sends null as the point and throws nothing.
     */
    default boolean zoomIn() {
        return ZoomOpsHelper.defaultZoomIn(this, null, 1, null);
    }

    default boolean zoomOut() {
        return ZoomOpsHelper.defaultZoomOut(this, null, 1, null);
    }

    /**
     * Mask 1 makes the helper allocate a new GeoPoint on every call.
     */
    default GeoPoint getMapCenter() {
        return ZoomOpsHelper.defaultMapCenter(this, null, 1, null);
    }

    /**
     * Hands control to the action, which receives this view and decides what to call on it.
     */
    default void execute(ZoomToBoundsAction action) {
        action.execute(this);
    }
    GeoPoint screenToWorld(float f, float f2, GeoPoint geoPoint);
    ScreenPoint projectLocation(Location location, ScreenPoint screenPoint);
    ScreenPoint projectMapCenter(GeoPoint2 geoPosition, ScreenPoint screenPoint);
    ScreenPoint projectPoint(double d, double d2, ScreenPoint screenPoint, boolean z);
    void setDoDraw(boolean z);
    void setMapCenter(GeoPoint2 geoPosition);
    void setTiledMapLayer(TiledMapLayer tiledMapLayer);
    void updateTiles();
    boolean zoomToBounds(double d, double d2, double d3, double d4, ScreenPoint screenPoint, ScreenPoint screenPoint2, boolean z);
}
