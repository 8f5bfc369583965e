/*
 * Collects tracks and waypoints pushed in through the TrackSink callbacks. Points go into the
 * current segment of the current track. finishTrack attaches an Activity2 summary, stores the
 * track and starts a fresh one, so a track's points must arrive before the finishTrack that closes
 * it. When computeSpeed is set, speeds are derived from consecutive timed points. getTracks
 * finishes the stored tracks once and returns the live list.
 */
package app.export

import model.Activity2
import model.TrackPoint as LatLng
import model.Track
import model.Waypoint
import R.AppLog
import R.GeoCalc
import R.MeasureValue
import R.TrackUtils
import R.UnitFormatter
import java.util.Date

/**
 * A TrackSink that collects the received tracks and waypoints.
 */
class TrackBuilder(private val computeSpeed: Boolean = false) : TrackSink() {

    /**
     * Built only when the first speed is computed, so a builder that never computes speed never
     * creates a GeoCalc.
     */
    private val calculator: Lazy<GeoCalc> = lazy { createCalculator() }
    private var previousPoint: LatLng? = null

    private fun createCalculator(): GeoCalc {
        return GeoCalc()
    }

    private val tracks = ArrayList<Track>()
    private val waypoints = ArrayList<Waypoint>()

    private var currentTrack: Track? = Track()
    private var currentSegment: Track.TrackSegment? = null
    private var trackName: String? = null
    private val units = MeasureValue()

    private var segmentCount = 0
    private var finished = false

    override fun setTrackName(name: String?) {
        trackName = name
    }

    override fun finishTrack(
        name: String?, description: String?, typeId: String?, hasTime: Boolean,
        hasElevation: Boolean, hasAcc: Boolean,
        hasSpeed: Boolean
    ) {
        val trackActivity = Activity2(name ?: "", typeId, description).apply {
            setHasTimes(hasTime)
            setHasElevation(hasElevation)
            setHasAccuracy(hasAcc)
            setHasSpeed(hasSpeed)
            setSpeedComputed(computeSpeed && hasTime)
        }
        // Duration is set only for a timed track with exactly one segment of two or more points
        // whose first and last points both have times.
        if (hasTime && currentTrack?.segmentCount() == 1) {
            val points = currentTrack?.segments?.get(0)?.points
            if (points != null && points.size > 1) {
                if (points.last().hasTime() && points.first().hasTime()) {
                    trackActivity.duration = TrackUtils.getDuration(points)
                }
            }
        }
        currentTrack?.activity = trackActivity

        tracks.add(currentTrack!!)
        currentTrack = Track()
        currentSegment = null
        // Clearing previousPoint keeps speed from being derived across two tracks. It is not
        // cleared between segments, so speeds continue across segments of one track.
        previousPoint = null
    }

    override fun addTrackPoint(
        lat: Double,
        lon: Double,
        hasElevation: Boolean,
        ele: Double,
        date: Date?,
        hasSpeed: Boolean,
        spd: Double,
        hasAcc: Boolean,
        acc: Double
    ) {
        val pt = LatLng(lat, lon)

        if (hasElevation)
            pt.altitude = ele

        // A point that arrives before any startSegment opens an unnamed segment.
        if (currentSegment == null) {
            currentSegment = Track.TrackSegment()
            currentTrack?.addSegment(currentSegment)
            segmentCount++
        }

        if (date != null) {
            pt.time = date.time
            if (computeSpeed) {
                // Speed is distance over elapsed seconds: points 20000 ms and 100 units apart give
                // 100 / 20.0 = 5.0. Equal timestamps are skipped, which avoids dividing by zero.
                if (previousPoint != null && previousPoint!!.hasTime() && date.time != previousPoint!!.time) {
                    val timeDiffInSeconds = (date.time - previousPoint!!.time) / 1000.0
                    val distanceBetween = calculator.value.distance(previousPoint!!, pt)

                    val speed = distanceBetween / timeDiffInSeconds

                    AppLog.log("Speed: ${UnitFormatter.formatSpeed(speed, units)}")
                    pt.speed = speed.toFloat()
                }
                previousPoint = pt
            }
        }

        // An explicit speed is applied after the computed one and so overrides it.
        if (hasSpeed)
            pt.speed = spd.toFloat()

        if (hasAcc)
            pt.accuracy = acc.toFloat()

        currentSegment?.addPoint(pt)
        pointCount = pointCount + 1
    }

    override fun startSegment(name: String?) {
        currentSegment = Track.TrackSegment().also { it.name = name }
        currentTrack?.addSegment(currentSegment)
        segmentCount++
    }

    override fun addWaypoint(waypoint: Waypoint) {
        waypoint.iconId = 12
        waypoints.add(waypoint)
    }

    fun getTrackCount(): Int {
        // A single empty track counts as no tracks.
        return if (1 == tracks.size && tracks[0].isEmpty) 0 else tracks.size
    }

    @Synchronized
    fun getTracks(): List<Track> {

        // The finished flag makes track.finish run only once. Tracks added after the first call
        // are not finished.
        if (tracks.isNotEmpty() && !finished) {
            for (track in tracks) {
                track.finish()
            }
            finished = true
        }

        return tracks
    }

    fun getWaypoints() : ArrayList<Waypoint> {
        return waypoints
    }


}
