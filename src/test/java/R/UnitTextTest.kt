package R

import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitTextTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

    @After
    fun metricAgain() {
        UnitFormatter.setSystem(1)
        UnitFormatter.setCompassUnit(10)
    }

    @Test
    fun textsFollowTheUnitSettings() {
        // The app (MapApplication.onCreate) has joined UnitFormatter to the settings.
        assertEquals("1.50 km", UnitFormatter.formatDistance(1500.0, null).format(ctx))
        assertEquals("850 m", UnitFormatter.formatDistance(850.0, null).format(ctx))
        assertEquals("36.0 km/h", UnitFormatter.formatSpeed(10.0, null).format(ctx))
        assertEquals("90 °", UnitFormatter.formatBearing(90f, null).format(ctx))

        prefs.edit().putString(UnitFormatter.PREF_UNITS, "2").putString(UnitFormatter.PREF_COMPASS_UNITS, "11").commit()
        assertEquals("1.00 mi", UnitFormatter.formatDistance(1609.344, null).format(ctx))
        assertEquals("328 ft", UnitFormatter.formatAltitude(100.0, null).format(ctx))
        assertEquals("22.4 mph", UnitFormatter.formatSpeed(10.0, null).format(ctx))
        assertEquals("1600 mil (NATO/6400)", UnitFormatter.formatBearing(90f, null).format(ctx))
        assertEquals("1600mil", UnitFormatter.formatBearing(90f, null).format(ctx, MeasureValue.DisplayStyle.SHORT))

        prefs.edit().putString(UnitFormatter.PREF_UNITS, "3").commit()
        assertEquals("1.00 NM", UnitFormatter.formatDistance(1852.0, null).format(ctx))
        assertEquals("1.00 nautical miles", UnitFormatter.formatDistance(1852.0, null).format(ctx, MeasureValue.DisplayStyle.LONG))
        assertEquals("19.4 kn", UnitFormatter.formatSpeed(10.0, null).format(ctx))
        assertEquals("NE", UnitFormatter.compassPoint(45f))
    }
}
