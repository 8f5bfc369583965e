package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import R.AppLog as Logger

/**
 * Service connection to communicate with the [TrackingService]
 */
class TrackingServiceConnection (
        /**
         * Context used to bind and unbind the service.
         */
        private val ctx: Context,
        /**
         * Call back to be informed once we're bound to the service. Can be null as well.
         */
        private val listener: Listener? = null,
) {

    /**
     * Listener interface.
     */
    interface Listener {

        /**
         * Service has been bound.
         */
        fun onServiceReady(trackingService: TrackingService.TrackingBinder)
    }

    /**
     * the accessible tracking service instance.
     */
    private var trackingService: TrackingService.TrackingBinder? = null

    /**
     * The binding was made (from construction until [unbind]), connected or not.
     */
    private var bound: Boolean = false

    /**
     * Service connection.
     */
    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, binder: IBinder?) {
            trackingService = binder as? TrackingService.TrackingBinder ?: return

            // The listener is called on every connect, including a reconnect after
            // onServiceDisconnected().
            if (listener != null) {
                listener.onServiceReady(getTrackingService()!!)
            }
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            // The binding stays until unbind(); the service comes back on its own.
            trackingService = null
        }
    }

    /**
     * Binding starts when the object is constructed; BIND_AUTO_CREATE starts the service if it is
     * not running.
     */
    init {
        val intent = Intent(ctx, TrackingService::class.java)
        bound = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unbind the service.
     */
    fun unbind() {
        // bound is reset even if unbindService throws, so a second call does nothing.
        if (bound) {
            try {
                ctx.unbindService(connection)
            } catch (e: Exception) {
                Logger.logError(e)
            } finally {
                bound = false
            }
        }
    }

    /**
     * Null until connected and again after a disconnect.
     */
    fun getTrackingService(): TrackingService.TrackingBinder? {
        return trackingService
    }
}
