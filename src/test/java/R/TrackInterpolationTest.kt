package R

import model.Track
import model.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackInterpolationTest {
    private fun pt(lon: Double, time: Long, alt: Double) = TrackPoint(0.0, lon).apply {
        this.time = time
        altitude = alt
    }

    private val path = listOf(pt(0.0, 1000, 100.0), pt(0.01, 2000, 200.0), pt(0.02, 3000, 200.0))
    private val segment = GeoCalc().distance(0.0, 0.0, 0.0, 0.01)

    @Test
    fun trackLengthSkipsTheGapBetweenSegments() {
        val track = Track()
        listOf(0.0, 1.0).forEach { start ->
            track.addSegment(Track.TrackSegment().apply { addPoint(TrackPoint(0.0, start)); addPoint(TrackPoint(0.0, start + 0.01)) })
        }
        assertEquals(2 * segment, TrackUtils.computeLength(track), 1e-6)
        assertEquals(4, TrackUtils.getTrackPoints(track)!!.size)
        assertEquals(2000L, TrackUtils.getDuration(path))
    }

    @Test
    fun pointAtADistance() {
        val tdi = TrackDistanceInterpolator(path).apply { interpolatesElevation = true }
        val start = tdi.interpolateAtDistance(0.0, null)
        // The time goes to the time field; the distance stays 0.
        assertEquals(0.0, start.distance, 0.0)
        assertEquals(1000L, start.time)
        val half = tdi.interpolateAtDistance(segment / 2, null)
        assertEquals(0.005, half.point().longitude, 1e-9)
        assertEquals(1500L, half.time)
        assertEquals(150.0, half.elevation, 1e-6)
        val beyond = tdi.interpolateAtDistance(1e6, null)
        assertEquals(0.02, beyond.point().longitude, 0.0)
        assertEquals(tdi.totalLength, beyond.distance, 0.0)
    }

    @Test
    fun noElevationBetweenPointsWithoutAltitude() {
        val tdi = TrackDistanceInterpolator(listOf(TrackPoint(0.0, 0.0), TrackPoint(0.0, 0.01))).apply { interpolatesElevation = true }
        assertFalse(tdi.interpolateAtDistance(segment / 2, null).hasElevation)
    }

    @Test
    fun pointAtATime() {
        val tti = TrackTimeInterpolator(path)
        val out = tti.interpolateAtTime(2500, null)
        assertEquals(0.015, out.point().longitude, 1e-9)
        assertEquals(2500L, out.time)
        assertTrue(out.isTotalDistanceValid)
        assertEquals(1.5 * segment, out.totalDistance, 1e-3)
        assertEquals(tti.totalLength, tti.interpolateAtTime(9999, null).totalDistance, 0.0)
    }
}
