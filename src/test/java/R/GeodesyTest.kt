package R

import geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GeodesyTest {
    // Flinders Peak to Buninyong, the usual check of Vincenty's formulae.
    private val flinders = GeoPoint(-(37 + 57 / 60.0 + 3.7203 / 3600), 144 + 25 / 60.0 + 29.5244 / 3600)
    private val buninyong = GeoPoint(-(37 + 39 / 60.0 + 10.1561 / 3600), 143 + 55 / 60.0 + 35.3839 / 3600)

    @Test
    fun vincentyDistanceBearingsAndDestination() {
        val calc = GeoCalc()
        val inv = calc.computeInverseBetween(flinders, buninyong)
        assertEquals(54972.271, inv.distance, 1e-3)
        assertEquals(306 + 52 / 60.0 + 5.37 / 3600, inv.initialBearing, 1e-5)
        assertEquals(127 + 10 / 60.0 + 25.07 / 3600, (inv.finalBearing + 180) % 360, 1e-5)
        assertEquals(inv.initialBearing, calc.bearing(flinders, buninyong), 0.0)
        val dest = calc.destination(flinders, 54972.271, inv.initialBearing, GeoPoint())
        assertEquals(buninyong.latitude, dest.latitude, 1e-8)
        assertEquals(buninyong.longitude, dest.longitude, 1e-8)
        assertEquals(0.0, calc.distance(flinders, flinders), 0.0)
        assertEquals(2 * 111319.491, calc.pathLength(listOf(GeoPoint(0.0, 0.0), GeoPoint(0.0, 1.0), GeoPoint(0.0, 2.0))), 1e-2)
    }

    @Test
    fun haversineOnTheSphere() {
        val h = DistanceCalculator.HaversineCalculator()
        // One degree along the equator on a sphere of 6378140 m.
        assertEquals(6378140.0 * Math.PI / 180, h.distance(0.0, 0.0, 0.0, 1.0), 1e-6)
        val p = h.destination(GeoPoint(0.0, 0.0), 6378140.0 * Math.PI / 180, 90.0, GeoPoint())
        assertEquals(0.0, p.latitude, 1e-9)
        assertEquals(1.0, p.longitude, 1e-9)
    }

    @Test
    fun coordinateRangesAndText() {
        assertEquals(90.0, GeoUtils.clampLatitude(100.0), 0.0)
        assertEquals(-90.0, GeoUtils.clampLatitude(-95.0), 0.0)
        assertEquals(-160.0, GeoUtils.wrapLongitude(200.0), 0.0)
        assertEquals("10.123456789", GeoUtils.formatPrecise(10.1234567891))
        // The route corridor: a point beside the route on each side, the offset apart.
        val pair = OffsetCalculator().perpendicularPoints(GeoPoint(60.0, 10.0), 20.0, 90.0)
        assertEquals(20.0, GeoCalc().distance(pair.first, pair.second), 1e-6)
        assertEquals(null, OffsetCalculator().offsetAtVertex(null, GeoPoint(), null, 1.0))
        // a vertex where the route turns across north (bearings near 340 and 30): the first point
        // lies to the right of travel, east
        val turn = OffsetCalculator().offsetAtVertex(GeoPoint(59.99, 10.01), GeoPoint(60.0, 10.0), GeoPoint(60.01, 10.01), 20.0)!!
        assertTrue(turn.first.longitude > 10.0 && turn.second.longitude < 10.0)
    }
}
