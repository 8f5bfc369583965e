package search

import android.content.Context
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import app.routedb.PlaceSearchIndex
import geo.BoundingBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.miberen.mapapp.settle
import R.GeoCalc
import R.MgrsParser
import stubs.server.StandInServer

/**
 * The search bar's providers as PlaceSearchIndex registers them, the online ones answered by the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val index get() = PlaceSearchIndex.getInstance(ctx)
    private val here = Location("test").apply { latitude = 59.91; longitude = 10.75 }

    private fun search(term: String, loc: Location? = null) = index.search(ctx, term, BoundingBox.worldBounds(), loc)

    @Before
    fun startServer() {
        StandInServer.start()
    }

    @Test
    fun coordinatesGiveOneResultAtThatPoint() {
        val r = search("59.91, 10.75").single().items.single()
        assertEquals(59.91, r.latitude, 0.0)
        assertEquals(10.75, r.longitude, 0.0)
        assertEquals("Coordinate", r.type)
        // Out of range: no coordinate, and nothing else matches.
        assertTrue(search("91, 10").isEmpty())
    }

    @Test
    fun mgrsReferenceGivesItsPoint() {
        val r = search(MgrsParser().format(63.4305, 10.3951)).single().items.single()
        assertEquals("MGRS", r.providerName)
        assertEquals(63.4305, r.latitude, 1e-4)
        assertEquals(10.3951, r.longitude, 1e-4)
    }

    @Test
    fun bearingAndDistanceGiveTheDestinationFromHere() {
        val r = search("45 1000", here).single().items.single()
        val calc = GeoCalc()
        assertEquals(1000.0, calc.distance(here, r), 0.5)
        assertEquals(45.0, calc.bearing(here, r).toDouble(), 0.1)
        assertEquals(1000.0, r.distance, 0.5)
        // Both numbers within 360: both readings.
        assertEquals(2, search("90 200", here).single().items.size)
        // Without a location there is nothing to measure from.
        assertTrue(search("45 1000").isEmpty())
    }

    @Test
    fun placeNamesFromTheGeocoderNominatimAndPhoton() {
        // Finse is not in the cities list: only the Android geocoder and the online providers know it.
        val groups = search("Finse")
        assertEquals(listOf("Google Geocoder", "Nominatim", "photon.komoot.io"), groups.map { it.getLabel(ctx) })
        val (g, n, p) = groups.map { it.items.single() }
        assertEquals(7.504, g.longitude, 1e-6)
        assertEquals("Finse, Vestland, Norge", n.label)
        assertEquals("Place, Village", n.description)
        assertEquals(60.602, n.latitude, 1e-6)
        assertEquals("Finse", p.label)
        assertEquals("Finse, Norge", p.description)
        assertEquals(7.504, p.longitude, 1e-6)
    }

    @Test
    fun reverseGeocodingNamesTheNearestPlace() {
        assertEquals("Oslo, Oslo, Norge", NominatimReverseGeocoder(ctx).getAddress(59.92, 10.76))
        assertNull(NominatimReverseGeocoder(ctx).getAddress(0.0, 0.0))
        var address: String? = null
        ReverseGeocodeRunner.reversePhoton(ctx, 60.40, 5.30) { address = it }
        settle(5000) { address != null }
        assertEquals("Bergen, Norge", address)
    }

    @Test
    fun aTermMatchingNothingGivesNoResultsAndNamesAreSuggested() {
        assertTrue(search("Xyzzy").isEmpty())
        index.getSuggestions(ctx, "troms").use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("Tromsø", c.getString(c.getColumnIndexOrThrow("term")))
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("sugType")))
            assertFalse(c.moveToNext())
        }
    }
}
