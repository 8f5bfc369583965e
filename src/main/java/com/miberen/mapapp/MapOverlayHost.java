/*
 * Declares overlay operations that a host serves for each int index, plus helpers that call some
 * of them with a default index. The helpers go through DefaultArgs, where a set bit 0 in the mask
 * swaps the given index for -1 and a non-null superCall is rejected.
 */
package com.miberen.mapapp;

import app.routedb.LayerManager;

/**
 * Host for map overlays.
 */
public interface MapOverlayHost {
    long getOverlayTimestamp(int index);

    boolean onDialogClosed(int requestCode);

    boolean onEventDispatched(LayerManager.EventType type, int index);

    void removeOverlay(int index);

    boolean onEventHandled(LayerManager.EventType type, int index);

    OverlayManager getOverlayManager(int index);

    long getActiveTiledOverlayId(int index);

    void setActiveOverlay(int index);

    MapView getMapView(int index);

    /** The map view at the default index. */
    default MapView getMapView() {
        // Mask 1 has bit 0 set, so the 0 passed here is ignored and this calls getMapView(-1) on
        // this host.
        return DefaultArgs.getMapView(this, 0, 1, null);
    }

    /**
     * Takes the same route as getMapView(): with mask 1, the host's getOverlayManager receives -1,
     * not 0.
     */
    static OverlayManager getOverlayManager(MapOverlayHost host) {
        return DefaultArgs.getOverlayManager(host, 0, 1, null);
    }

    /**
     * Calls with default arguments: when bit 0 of the mask is set, the index defaults to -1.
     */
    abstract class DefaultArgs {
        public static long getActiveTiledOverlayId(MapOverlayHost host, int index, int mask, Object superCall) {
            // Every helper in DefaultArgs begins with this check, so any non-null superCall ends
            // in UnsupportedOperationException before the host is called.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getActiveTiledOverlayId");
            }
            // Only bit 0 of the mask is tested: mask 2 keeps the caller's index, and mask 3 turns
            // it into -1.
            return host.getActiveTiledOverlayId((mask & 1) != 0 ? -1 : index);
        }

        public static MapView getMapView(MapOverlayHost host, int index, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapView");
            }
            return host.getMapView((mask & 1) != 0 ? -1 : index);
        }

        public static OverlayManager getOverlayManager(MapOverlayHost host, int index, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getOverlayManager");
            }
            return host.getOverlayManager((mask & 1) != 0 ? -1 : index);
        }

        public static boolean onDialogClosed(MapOverlayHost host, int index, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onDialogClosed");
            }
            return host.onDialogClosed((mask & 1) != 0 ? -1 : index);
        }
    }
}
