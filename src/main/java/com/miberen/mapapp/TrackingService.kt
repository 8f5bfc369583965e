package com.miberen.mapapp

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.routedb.TrackManager
import geo.GeoPoint
import geo.GeoPoint2
import model.AltitudeInfo
import model.TrackingSettings
import tracking.StatusInfo
import R.AppLog
import R.DateUtils
import R.GeoCalc
import R.OrientationSensor
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the device location for the app (my location, trip master, goto target) and records
 * tracks into the [TrackManager]. Clients bind it ([TrackingServiceConnection]) and get the
 * [TrackingBinder]; the [TrackingServiceCallback]s they register hear of each fix and each change
 * of the state bits. While a track is recorded the service runs in the foreground, so it keeps
 * recording when no client is bound.
 */
class TrackingService : Service(), LocationListener {

    companion object {
        /** State bits of [TrackingBinder.stateValue]. */
        const val STATE_RECORDING = 1
        const val STATE_PROVIDERS_OFF = 16
        const val STATE_FIXING = 128
        const val STATE_GOTO = 2048
        const val STATE_GPS = 4096

        /** Below this speed (m/s) the time between two fixes counts as pause. */
        private const val MOVING_SPEED = 0.5f
        private const val CHANNEL = "tracking"
    }

    private val binder = TrackingBinder()
    private val callbacks = CopyOnWriteArrayList<TrackingServiceCallback>()
    private val settings = TrackingSettings(LocationManager.GPS_PROVIDER, 0f, 1000L)
    private val calc = GeoCalc()
    private var listening = false
    private var state = 0
    private var target: GeoPoint? = null
    private var lastFix: Location? = null
    private var startTime = -1L
    private var avgDistance = 0.0
    private var avgTime = 0.0

    /**
     * What the clients read and command; values are those of the last fix (speeds in m/s,
     * distances in metres, angles in degrees, times in ms).
     */
    inner class TrackingBinder : Binder(), TrackingServiceControl {
        val stateValue: Int
            get() = state
        var speed = 0f
            internal set
        var averageSpeed = 0f
            internal set
        var maxSpeed = 0.0
            internal set
        var totalMaxSpeed = 0f
            internal set
        var distance = 0f
            internal set
        var totalDistance = 0f
            internal set
        var heading = 0f
            internal set
        var acceleration = 0f
            internal set
        val lastFixLocation: Location?
            get() = lastFix
        var altitudeInfo: AltitudeInfo? = null
            internal set
        val elapsedTime: Long
            get() = lastFix?.let { if (startTime >= 0) it.time - startTime else -1L } ?: -1L
        var pausedTime = 0L
            internal set
        val orientationSensor by lazy { OrientationSensor(this@TrackingService) }

        /** The recorded track, -1 while none is recorded. */
        var trackId = -1L
            internal set
        val isRecording: Boolean
            get() = trackId != -1L

        var targetId = -1L
            internal set
        var targetName: String? = null
            internal set
        val targetPoint: GeoPoint?
            get() = target
        var targetDistance = 0.0
            internal set
        var targetBearing = 0f
            internal set
        var navigationDistance = 0.0
            internal set
        var arrivalInfo: DeltaInfo? = null
            internal set
        /** The followed route (RouteDatabase id), -1 for none, its points towards the target, and the distance left on it. */
        var routeId = -1L
        var routePoints: List<GeoPoint2>? = null
        var remainingDistance = 0.0

        fun registerCallback(cb: TrackingServiceCallback) {
            callbacks.addIfAbsent(cb)
        }

        fun unregisterCallback(cb: TrackingServiceCallback) {
            callbacks.remove(cb)
        }

        /**
         * Starts a new track (named by its start time) and returns its id; the running one if a
         * track is recorded already.
         */
        fun startRecording(): Long {
            if (isRecording) return trackId
            val now = System.currentTimeMillis()
            trackId = TrackManager.get(this@TrackingService).createTrack(DateUtils.formatDateTime(now), now)
            startTime = -1L
            startForegroundRecording()
            requestUpdates()
            setState(state or STATE_RECORDING or (if (lastFix == null) STATE_FIXING else 0))
            callbacks.forEach { it.onIdChanged(trackId) }
            return trackId
        }

        /**
         * Ends the recorded track: its length and duration are stored.
         */
        fun stopRecording() {
            if (!isRecording) return
            TrackManager.get(this@TrackingService).finishTrack(trackId)
            trackId = -1L
            ServiceCompat.stopForeground(this@TrackingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            setState(state and (STATE_RECORDING or STATE_FIXING).inv())
            callbacks.forEach { it.onIdChanged(-1L) }
        }

        /**
         * Resets odometer values: bit 1 the distance, 2 the average speed, 4 the maximum speed.
         */
        fun resetSettings(what: Int) {
            if (what and 1 != 0) distance = 0f
            if (what and 2 != 0) {
                avgDistance = 0.0
                avgTime = 0.0
                averageSpeed = 0f
            }
            if (what and 4 != 0) maxSpeed = 0.0
        }

        fun startGoto(lat: Double, lon: Double, name: String?, id: Long) {
            target = GeoPoint(lat, lon)
            targetName = name
            targetId = id
            navigationDistance = 0.0
            lastFix?.let { updateTarget(it) }
            setState(state or STATE_GOTO)
        }

        override fun stopGoto() {
            target = null
            targetId = -1L
            arrivalInfo = null
            setState(state and STATE_GOTO.inv())
        }

        override fun getState() = state

        override fun stopNavigation() {
            resetRoute()
            stopGoto()
        }

        override fun resetRoute() {
            routeId = -1L
            routePoints = null
            remainingDistance = 0.0
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        requestUpdates()
    }

    override fun onDestroy() {
        if (binder.isRecording) binder.stopRecording()
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        super.onDestroy()
    }

    /**
     * Asks the location manager for fixes, once the app may have them.
     */
    private fun requestUpdates() {
        if (listening || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            lm.requestLocationUpdates(settings.provider!!, settings.interval, settings.accuracy, this, Looper.getMainLooper())
            listening = true
            if (!lm.isProviderEnabled(settings.provider)) setState(state or STATE_PROVIDERS_OFF)
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    private fun startForegroundRecording() {
        startService(Intent(this, TrackingService::class.java))
        val title = getString(R.string.track_recording)
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW))
        }
        val n = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title).setOngoing(true).build()
        ServiceCompat.startForeground(this, 1, n, if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
    }

    private fun setState(newState: Int) {
        val old = state
        if (old == newState) return
        state = newState
        callbacks.forEach {
            it.onStatusChanged(StatusInfo(newState))
            it.onProgressChanged(old, newState)
        }
    }

    override fun onLocationChanged(loc: Location) {
        val b = binder
        val prev = lastFix
        val speed: Float
        if (prev != null) {
            val d = prev.distanceTo(loc)
            val dt = (loc.time - prev.time) / 1000.0
            speed = if (loc.hasSpeed()) loc.speed else if (dt > 0) (d / dt).toFloat() else b.speed
            b.distance += d
            b.totalDistance += d
            if (target != null) b.navigationDistance += d
            if (dt > 0) {
                avgDistance += d
                avgTime += dt
                b.averageSpeed = (avgDistance / avgTime).toFloat()
                b.acceleration = ((speed - b.speed) / dt).toFloat()
                if (speed < MOVING_SPEED) b.pausedTime += loc.time - prev.time
            }
            b.heading = if (loc.hasBearing()) loc.bearing else if (d > 0) (prev.bearingTo(loc) + 360f) % 360f else b.heading
        } else {
            speed = if (loc.hasSpeed()) loc.speed else 0f
        }
        if (startTime < 0) startTime = loc.time
        b.speed = speed
        b.maxSpeed = maxOf(b.maxSpeed, speed.toDouble())
        b.totalMaxSpeed = maxOf(b.totalMaxSpeed, speed)
        if (loc.hasAltitude()) b.altitudeInfo = AltitudeInfo(loc.altitude, AltitudeInfo.Reference.ELLIPSOID)
        lastFix = loc
        target?.let { updateTarget(loc) }
        if (b.isRecording) {
            TrackManager.get(this).addPoint(b.trackId, 0, loc)
            callbacks.forEach { it.onEventReceived(GeoPoint(loc.latitude, loc.longitude, loc.altitude)) }
        }
        setState((state and (STATE_FIXING or STATE_PROVIDERS_OFF).inv()) or
                (if (loc.provider == LocationManager.GPS_PROVIDER) STATE_GPS else 0))
        callbacks.forEach {
            it.onLocationChanged(loc)
            it.onLocationWithInfo(loc, settings)
            it.onLocationUpdated(loc, settings, b.isRecording)
        }
    }

    private fun updateTarget(loc: Location) {
        val t = target ?: return
        val b = binder
        b.targetDistance = calc.distance(loc, t)
        b.targetBearing = calc.bearing(loc, t).toFloat()
        b.remainingDistance = b.routePoints?.let { distanceLeft(it, loc) } ?: b.targetDistance
        b.arrivalInfo = if (b.averageSpeed > 0f) {
            val left = (b.targetDistance / b.averageSpeed * 1000).toLong()
            DeltaInfo(loc.time + left, left)
        } else null
    }

    /** The distance left along [route] from its leg nearest to [loc] (the leg a-b of the least detour a-loc-b) to its end. */
    private fun distanceLeft(route: List<GeoPoint2>, loc: Location): Double {
        var after = 0.0
        var best = Double.MAX_VALUE
        var left = 0.0
        for (i in route.size - 1 downTo 1) {
            val leg = calc.distance(route[i - 1], route[i])
            val toEnd = calc.distance(loc, route[i])
            val detour = calc.distance(loc, route[i - 1]) + toEnd - leg
            if (detour < best) {
                best = detour
                left = minOf(toEnd, leg) + after
            }
            after += leg
        }
        return left
    }

    override fun onProviderEnabled(provider: String) {
        setState(state and STATE_PROVIDERS_OFF.inv())
    }

    override fun onProviderDisabled(provider: String) {
        setState((state or STATE_PROVIDERS_OFF) and STATE_GPS.inv())
    }
}
