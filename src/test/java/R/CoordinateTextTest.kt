package R

import geo.MgrsPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoordinateTextTest {

    @Test
    fun dmsTextCarriesOnlyWholeMinutesAndParsesBack() {
        assertEquals("12°59'59.9\"N", Angle(12.99998).formatLatitude(Angle.Format2.DEGMINSEC))
        assertEquals("12°59.999'N", Angle(12.99998).formatLatitude(Angle.Format2.DEGMIN))
        assertEquals("13°00'0\"N", Angle(12.999999).formatLatitude(Angle.Format2.DEGMINSEC))
        assertEquals("12°30'36.00\"W", Angle(-12.51).formatLongitude(Angle.Format2.DEGMINSEC_STEADY_LENGTH))
        assertEquals(-12.51, Angle.parseDms("12°30'36\"S").decimalDegrees, 1e-9)
        assertEquals(10.5, Angle.parseDecimal("10,5").decimalDegrees, 1e-9)
    }

    @Test
    fun dmsWithZeroDegreesKeepsItsHemisphere() {
        assertEquals(-0.5, Angle.parseDms("0°30'W").decimalDegrees, 1e-9)
    }

    @Test
    fun utmTextAndBackToWgs84() {
        val utm = UtmConverter()
        assertEquals("32N 500000 0", utm.format(0.0, 9.0))
        // Norway's wider zone 32V: 5° E in band V is zone 32, not 31.
        assertEquals(32, utm.zoneNumber(5.0, 60.0))
        val text = utm.format(59.9127, 10.7339)
        val back = MgrsPoint()
        utm.parseUtm(text, back)
        assertEquals(59.9127, back.latitude, 1e-5)
        assertEquals(10.7339, back.longitude, 1e-5)
        val south = utm.format(-33.8688, 151.2093)
        assertEquals("56H", south.substringBefore(' '))
        utm.parseUtm(south, back)
        assertEquals(-33.8688, back.latitude, 1e-5)
        assertThrows(IllegalArgumentException::class.java) { utm.format(85.0, 0.0) }
        assertThrows(IllegalArgumentException::class.java) { utm.parseUtm("32 500000", back) }
    }

    @Test
    fun mgrsTextOfUtmPointAndBack() {
        val utmPoint = MgrsPoint()
        UtmConverter().parseUtm("32U 512345 5412345", utmPoint)
        val mgrs = MgrsParser()
        assertEquals("32UNV1234512345", mgrs.format(utmPoint.latitude, utmPoint.longitude))
        val back = MgrsPoint()
        mgrs.parseEx("32U NV 12345 12345", back)
        assertEquals(utmPoint.latitude, back.latitude, 1e-7)
        assertEquals(utmPoint.longitude, back.longitude, 1e-7)
        mgrs.parseEx(mgrs.format(-33.8688, 151.2093), back)
        assertEquals(-33.8688, back.latitude, 1e-4)
        assertThrows(IllegalArgumentException::class.java) { mgrs.parseEx("32UNV123", back) }
    }
}
