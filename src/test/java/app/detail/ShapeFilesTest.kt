package app.detail

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.features.ShapeImportViewModel
import app.routedb.ShapeStore
import com.miberen.mapapp.RouteFormats.RouteFormat
import com.miberen.mapapp.settle
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShapeFilesTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun read(text: String) = GeoJsonReader(ctx).read(ctx, text.byteInputStream(), null, null)

    @Test
    fun readsPointsLinesPolygonsAndMultiPolygons() {
        val fc = read(SAMPLE)!!
        assertEquals(listOf(1, 1, 1, 1), listOf(fc.points().size, fc.lines().size, fc.polygons().size, fc.multiPolygons().size))
        val p = fc.points()[0]
        assertEquals("Hut", p.title())
        assertEquals(60.1, p.point().latitude, 1e-9)
        assertEquals(10.5, p.point().longitude, 1e-9)
        // each coordinate is its own point, not the reader's reused one
        assertEquals(listOf(60.0, 60.2, 60.1), fc.lines()[0].points().map { it.latitude })
        assertEquals(2, fc.polygons()[0].rings().size)
        assertEquals(4, fc.linearRings().size)
        val bb = fc.boundingBox()
        assertEquals(listOf(62.5, 12.5, 59.0, 9.0), listOf(bb.north, bb.east, bb.south, bb.west))
    }

    @Test
    fun malformedGeoJsonReadsAsNull() {
        assertNull(read("""{"type":"FeatureCollection","features":[{"type":"Feature"""))
        assertNull(read("""{"type":"FeatureCollection","features":[{"type":"Feature","properties":{}}]}"""))
    }

    @Test
    fun singleFeatureRootKeepsItsFeature() {
        val fc = read("""{"type":"Feature","properties":{"title":"Hut"},"geometry":{"type":"Point","coordinates":[10.5,60.1]}}""")!!
        assertEquals("Hut", fc.points().single().title())
    }

    @Test
    fun storedShapeExportsToGeoJsonAndKmlThatReadBack() {
        val store = ShapeStore.get(ctx)
        val id = store.saveFeatureCollection(read(SAMPLE)!!, "Trip")
        val dir = File(ctx.cacheDir, "out").apply { mkdirs() }

        val json = store.export(ctx, RouteFormat.GEOJSON, dir, null, longArrayOf(id))!!
        assertEquals("Shape_$id.geojson", json.name)
        val back = read(json.readText())!!
        assertEquals(4, back.features().size)
        assertEquals("Hut", back.points()[0].title())
        assertEquals(back.boundingBox().toBboxString(), read(SAMPLE)!!.boundingBox().toBboxString())

        val kml = store.export(ctx, RouteFormat.KML, dir, "trip", longArrayOf(id))!!
        assertEquals("trip.kml", kml.name)
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(kml)
        assertEquals("http://www.opengis.net/kml/2.2", doc.documentElement.namespaceURI)
        val coords = doc.getElementsByTagName("coordinates")
        assertEquals(3, doc.getElementsByTagName("Placemark").length)
        assertTrue(coords.item(0).textContent.trim().startsWith("10.5,60.1"))
    }

    @Test
    fun storedShapeKeepsStyleAndNameChanges() {
        val store = ShapeStore.get(ctx)
        val id = store.saveFeatureCollection(read(SAMPLE)!!, "Lake")
        val fc = store.loadFeatureCollection(ctx, id)!!
        fc.polygons()[0].fillColor = 0x00ff00
        fc.polygons()[0].strokeWidth = 5f
        store.updateFeatureCollection(id, fc)
        store.updateItem(id, "Lake 2", "deep")

        val again = store.loadFeatureCollection(ctx, id)!!
        assertEquals(0xff00ff00.toInt(), again.polygons()[0].fillColor)
        assertEquals(5f, again.polygons()[0].strokeWidth)
        assertEquals("Lake 2", again.name())
        assertEquals("deep", again.description())

        store.deleteByIds(longArrayOf(id))
        assertNull(store.loadFeatureCollection(ctx, id))
    }

    @Test
    fun importedFileIsSavedUnderItsName() {
        val file = File(ctx.cacheDir, "hiking.geojson").apply { writeText(SAMPLE) }
        val vm = ShapeImportViewModel()
        vm.loadShapeFile(ctx, GeoJsonReader(ctx), Uri.fromFile(file))
        settle(5000) { vm.features.value != null }
        assertEquals(listOf(1, 1, 2), listOf(vm.pointCount.value, vm.lineCount.value, vm.polygonCount.value))

        assertTrue(vm.saveLayer(ctx))
        assertTrue(ShapeStore.get(ctx).queryItems("name=?", arrayOf("hiking.geojson")).isNotEmpty())
    }

    companion object {
        val SAMPLE = """{"type":"FeatureCollection","features":[
 {"type":"Feature","id":"a","properties":{"title":"Hut","marker-color":"#ff0000"},"geometry":{"type":"Point","coordinates":[10.5,60.1]}},
 {"type":"Feature","properties":{"name":"Trail"},"geometry":{"type":"LineString","coordinates":[[10.0,60.0],[10.2,60.2],[10.4,60.1]]}},
 {"type":"Feature","properties":{},"geometry":{"type":"Polygon","coordinates":[[[10,60],[11,60],[11,61],[10,61],[10,60]],[[10.2,60.2],[10.4,60.2],[10.4,60.4],[10.2,60.2]]]}},
 {"type":"Feature","geometry":{"type":"MultiPolygon","coordinates":[[[[9,59],[9.5,59],[9.5,59.5],[9,59]]],[[[12,62],[12.5,62],[12.5,62.5],[12,62]]]]}}
]}"""
    }
}
