package com.miberen.mapapp;

import android.content.Context;

import java.util.Collection;

public interface PendingRequestQueue {
	void start();
	void setPaused(boolean paused);

	/** Paused means idle: no tile is downloaded. */
	default boolean isPaused() {
		return isIdle();
	}
	void cancelRequests(long l1, long l2, int z);
	void shutdown();
	void clearPending();
	
	BitmapTileData createRequest(Context ctx, Tile tile);

	/** The tile's bitmap when the memory cache holds it; nothing is requested. */
	BitmapTileData getCachedTile(Tile tile);

	int getPendingRequestsCount();
	Collection<CancellableFutureTask> getPendingRequests();
	void stopPendingRequests(boolean locked);

	default void stopPendingRequests() {
		DefaultArgs.stopPendingRequestsDefaults(this, false, 1, null);
	}
	
	boolean isIdle();

    // Applies the Kotlin default argument of stopPendingRequests.
    abstract class DefaultArgs {
        public static void stopPendingRequestsDefaults(PendingRequestQueue pendingRequestQueue, boolean z, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: stopPendingRequests");
            }
            // Bit 0 of mask i means z was omitted, and z then becomes false whatever value was
            // passed.
            if ((i & 1) != 0) {
                z = false;
            }
            pendingRequestQueue.stopPendingRequests(z);
        }
    }
}
