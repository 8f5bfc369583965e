package R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmlAndTimeTextTest {

    @Test
    fun exportTextIsEscapedAndTimesRoundTrip() {
        assertEquals("<name>a&lt;b&amp;c&gt;</name>\n", XmlWriter.element("name", XmlWriter.escape("a<b&c>")))
        val time = 1569436245000L
        assertEquals("2019-09-25T18:30:45Z", Iso8601Utils.format(time))
        assertEquals(time, Iso8601Utils.parseTimestamp("2019-09-25T18:30:45.123Z").time)
    }

    @Test
    fun detectsDeclaredEncodingOrFallsBackToUtf8() {
        assertEquals("ISO-8859-1", XmlWriter.detectEncoding("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>".byteInputStream()))
        assertTrue(XmlWriter.detectEncoding("<gpx/>".byteInputStream()).equals("utf-8", ignoreCase = true))
    }
}
