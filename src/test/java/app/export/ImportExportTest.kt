package app.export

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import app.routedb.PlaceDatabase
import app.routedb.RouteDatabase
import app.routedb.TrackManager
import com.miberen.mapapp.R
import com.miberen.mapapp.acceptLicence
import com.miberen.mapapp.settle
import com.miberen.mapapp.MapAppStartActivity2
import com.miberen.mapapp.ModeChecker
import com.miberen.mapapp.RestoreActivity
import com.miberen.mapapp.RouteFormats.RouteFormat
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.wizard.ImportGeoDataActivity
import com.miberen.mapapp.wizard.ImportSwitchActivity
import com.miberen.mapapp.wizard.JPCImportShapesActivity
import dialogs.DbItemFragment
import model.Waypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import util.FileStore
import org.json.JSONObject
import java.io.File
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Import of GPX, KML, KMZ and TCX files through the dispatcher and the import screen, and export
 * of waypoints, tracks and routes read back with the readers.
 */
@RunWith(RobolectricTestRunner::class)
class ImportExportTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** FileProvider keeps the folders of the first test's application; each test has its own. */
    @Before
    fun freshFileProvider() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun waitFor(cond: () -> Boolean) = assertTrue(settle(5000, cond))

    private fun file(name: String, text: String) = File(ctx.cacheDir, "export/$name").apply { parentFile!!.mkdirs(); writeText(text) }

    /** The activity the dispatcher starts for [intent]. */
    private fun dispatch(intent: Intent): Intent {
        val sw = Robolectric.buildActivity(ImportSwitchActivity::class.java, intent).setup().get()
        waitFor { sw.isFinishing }
        return shadowOf(sw).nextStartedActivity
    }

    /** The import screen's result line after importing the file of [intent]. */
    private fun import(intent: Intent): String {
        val act = Robolectric.buildActivity(ImportGeoDataActivity::class.java, intent).setup().get()
        val status = act.findViewById<TextView>(R.id.importStatus)
        act.findViewById<TextView>(R.id.importStart).performClick()
        waitFor { act.findViewById<TextView>(R.id.importStart).isEnabled }
        return status.text.toString()
    }

    /** Another app opens [f]. */
    private fun dispatch(f: File) = dispatch(Intent(Intent.ACTION_VIEW, FileStore.storeFile(ctx, f)))

    private fun import(f: File) = import(Intent(ctx, ImportGeoDataActivity::class.java).setData(Uri.fromFile(f)))

    private fun routePoints(name: String) = RouteDatabase.get(ctx).run {
        getRoutePoints(queryRoutes("name=?", arrayOf(name), null, null).single().id)!!.map { it.latitude to it.longitude }
    }

    private fun place(name: String) = PlaceDatabase.get(ctx).query("name=?", arrayOf(name)).single()

    @Test
    fun gpxPickedInTheWaypointListImportsWaypointsAndTheTrackAsRoute() {
        acceptLicence()
        val list = Robolectric.buildActivity(WaypointListActivity::class.java).setup().visible().get()
        shadowOf(list).clickMenuItem(104)
        val pick = shadowOf(list).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FileStore.storeFile(ctx, file("trip.gpx", GPX))))
        val next = dispatch(shadowOf(list).nextStartedActivity)
        assertEquals(ImportGeoDataActivity::class.java.name, next.component!!.className)
        assertEquals("2 waypoints and 1 routes imported", import(next))
        place("Oslo").let {
            assertEquals(59.91, it.latitude, 1e-9); assertEquals(10.75, it.longitude, 1e-9)
            assertEquals(12.0, it.altitude, 1e-9); assertEquals("capital", it.description)
        }
        assertEquals(60.39 to 5.32, place("Bergen").let { it.latitude to it.longitude })
        assertEquals(listOf(59.90 to 10.70, 59.91 to 10.71, 59.92 to 10.72), routePoints("trip"))
    }

    @Test
    fun dispatcherAsksForTheLicenceFirstThenRoutesShapesAndBackups() {
        assertEquals(MapAppStartActivity2::class.java.name, dispatch(file("a.geojson", "{}")).component!!.className)
        assertEquals(0, ModeChecker.getImportDir(ctx).list()!!.size)
        acceptLicence()
        assertEquals(JPCImportShapesActivity::class.java.name, dispatch(file("a.geojson", "{}")).component!!.className)
        val backup = dispatch(file("b.atlbackup", "zip"))
        assertEquals(RestoreActivity::class.java.name, backup.component!!.className)
        assertTrue(backup.hasExtra("backup_file_uri"))
    }

    @Test
    fun kmlKmzAndTcxImportPlacemarksAndTracks() {
        assertEquals("1 waypoints and 1 routes imported", import(file("places.kml", KML)))
        assertEquals(69.65 to 18.95, place("Tromso").let { it.latitude to it.longitude })
        assertEquals(listOf(63.4 to 10.4, 63.5 to 10.5), routePoints("places"))

        val kmz = File(ctx.cacheDir, "track.kmz")
        ZipOutputStream(kmz.outputStream()).use { it.putNextEntry(ZipEntry("doc.kml")); it.write(GX_KML.toByteArray()) }
        assertEquals("0 waypoints and 1 routes imported", import(kmz))
        assertEquals(listOf(61.1 to 8.1, 61.2 to 8.2, 61.3 to 8.3), routePoints("track"))

        assertEquals("0 waypoints and 1 routes imported", import(file("run.tcx", TCX)))
        assertEquals(listOf(58.1 to 6.1, 58.2 to 6.2), routePoints("run"))
    }

    @Test
    fun brokenFilesEndInTheirMessage() {
        val before = RouteDatabase.get(ctx).countRoutes()
        assertEquals("Unknown format", import(file("notes.txt", "hello")))
        val msg = import(file("bad.gpx", "<gpx><wpt lat=\"1\" lon=\"2\"><name>x</wpt>"))
        assertTrue(msg, !msg.contains("imported") && msg.isNotBlank())
        assertEquals("Not a number: north", import(file("nan.gpx", "<gpx><wpt lat=\"north\" lon=\"2\"/></gpx>")))
        assertEquals(before, RouteDatabase.get(ctx).countRoutes())
    }

    @Test
    fun unpaidImportStopsAtTheWaypointLimit() {
        val wpts = (1..12).joinToString("") { "<wpt lat=\"60.$it\" lon=\"10\"><name>w$it</name></wpt>" }
        assertEquals("10 waypoints and 0 routes imported", import(file("many.gpx", "<gpx>$wpts</gpx>")))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun waypointsShareAsLinkGpxAndKmzWithPhotoAndReadBack() {
        val db = PlaceDatabase.get(ctx)
        val id = db.addWaypoint(Waypoint("Hut", 61.5, 9.25, 0L).apply { altitude = 900.0; description = "cabin" })
        val photo = File(ctx.filesDir, "hut.jpg").apply { writeText("jpeg") }
        db.getDatabase().insert("photos", null, ContentValues().apply { put("wp_id", id); put("path", photo.path) })

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        /** The intent shared after picking the [item]th entry of the share dialog. */
        fun share(item: Int): Intent {
            DbItemFragment().apply { arguments = Bundle().apply { putInt("dbItemType", 0); putLongArray("dbItemIDs", longArrayOf(id)) } }
                .show(host.supportFragmentManager, null)
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, item, item.toLong()) }
            var chooser: Intent? = null
            waitFor { shadowOf(host).nextStartedActivity?.also { chooser = it } != null }
            @Suppress("DEPRECATION")
            return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
        }
        val link = share(3).getStringExtra(Intent.EXTRA_TEXT)!!
        val json = JSONObject(String(Base64.getUrlDecoder().decode(link.substringAfter("share?d="))))
        assertEquals("Hut", json.getJSONArray("wps").getJSONObject(0).getString("name"))

        @Suppress("DEPRECATION")
        fun stream(item: Int) = share(item).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // a wpt's children in GPX 1.1's order
        val wpt = ctx.contentResolver.openInputStream(stream(0))!!.reader().readText().substringAfter("<wpt").substringBefore("</wpt>")
        assertEquals(listOf("ele", "time", "name", "desc", "sym"), Regex("<(\\w+)>").findAll(wpt).map { it.groupValues[1] }.toList())

        val stream = stream(2)

        val entries = HashMap<String, ByteArray>()
        ZipInputStream(ctx.contentResolver.openInputStream(stream)).use { z ->
            generateSequence { z.nextEntry }.forEach { entries[it.name] = z.readBytes() }
        }
        assertEquals(setOf("doc.kml", "files/hut.jpg"), entries.keys)
        val wp = TrackBuilder().also { KmlReader().read(entries["doc.kml"]!!.inputStream(), it) }.getWaypoints().single()
        assertEquals(listOf(61.5, 9.25, 900.0), listOf(wp.latitude, wp.longitude, wp.altitude))
    }

    @Test
    fun tracksAndRoutesExportAndReadBack() {
        val tm = TrackManager.get(ctx)
        val trackId = tm.createTrack("Ride", 1000L)
        listOf(62.0 to 7.0, 62.1 to 7.1).forEachIndexed { i, (lat, lon) ->
            tm.addPoint(trackId, 0, Location("gps").apply { latitude = lat; longitude = lon; altitude = 100.0 + i; time = 1000L + i * 60000 })
        }
        tm.finishTrack(trackId)
        val dir = File(ctx.cacheDir, "out").apply { mkdirs() }
        val kml = tm.export(ctx, RouteFormat.KML, dir, null, longArrayOf(trackId))!!
        val track = TrackBuilder().also { KmlReader().read(kml.inputStream(), it) }.getTracks().single()
        assertEquals("Ride", track.activity!!.name)
        assertEquals(listOf(62.0 to 7.0, 62.1 to 7.1), track.segments.single().points!!.map { it.latitude to it.longitude })
        assertEquals(60000L, track.activity!!.duration)

        import(file("loop.gpx", GPX))
        val routeId = RouteDatabase.get(ctx).queryRoutes("name=?", arrayOf("loop"), null, null).single().id
        for (format in listOf(RouteFormat.GPX, RouteFormat.KML)) {
            val f = RouteDatabase.get(ctx).export(ctx, format, dir, null, longArrayOf(routeId))!!
            assertEquals("loop." + format.extension, f.name)
            val tb = TrackBuilder().also { RouteReader.forFormat(format)!!.read(f.inputStream(), it) }
            assertEquals(routePoints("loop"), tb.getTracks().single().segments.single().points!!.map { it.latitude to it.longitude })
        }
    }

    @Test
    fun trackBuilderCountsTracksAndNamesSegments() {
        val tb = TrackBuilder(true)
        tb.finishTrack("empty", null, null, false, false, false, false)
        assertEquals(0, tb.getTrackCount())
        val tb2 = TrackBuilder(true)
        tb2.startSegment("a")
        tb2.addTrackPoint(60.0, 10.0, false, 0.0, java.util.Date(0), false, 0.0, false, 0.0)
        tb2.addTrackPoint(60.001, 10.0, false, 0.0, java.util.Date(10000), false, 0.0, false, 0.0)
        tb2.startSegment("b")
        tb2.addTrackPoint(60.002, 10.0, false, 0.0, null, false, 0.0, false, 0.0)
        tb2.finishTrack("t", null, null, true, false, false, false)
        assertEquals(1, tb2.getTrackCount())
        val t = tb2.getTracks().single()
        assertEquals(listOf("a", "b"), t.segments.map { it.name })
        assertEquals(11.1f, t.segments[0].points!![1].speed, 0.1f)
    }

    @Test
    fun trackBuilderComputesNoSpeedForEqualTimes() {
        val tb = TrackBuilder(true)
        tb.addTrackPoint(60.0, 10.0, false, 0.0, java.util.Date(10000), false, 0.0, false, 0.0)
        tb.addTrackPoint(60.001, 10.0, false, 0.0, java.util.Date(10000), false, 0.0, false, 0.0)
        tb.finishTrack("t", null, null, true, false, false, false)
        assertEquals(0f, tb.getTracks().single().segments.single().points!![1].speed, 0f)
    }

    companion object {
        val GPX = """<?xml version="1.0"?>
<gpx version="1.1" creator="t" xmlns="http://www.topografix.com/GPX/1/1"><metadata><name>meta</name></metadata>
<wpt lat="59.91" lon="10.75"><ele>12</ele><name>Oslo</name><desc>capital</desc></wpt>
<wpt lat="60.39" lon="5.32"><name>Bergen</name></wpt>
<trk><name>walk</name><trkseg>
<trkpt lat="59.90" lon="10.70"><ele>5</ele><time>2024-05-01T10:00:00Z</time></trkpt>
<trkpt lat="59.91" lon="10.71"><ele>6</ele><time>2024-05-01T10:05:00Z</time></trkpt>
<trkpt lat="59.92" lon="10.72"><ele>7</ele><time>2024-05-01T10:10:00Z</time></trkpt>
</trkseg></trk></gpx>"""
        val KML = """<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name>doc</name>
<Placemark><name>Tromso</name><Point><coordinates>18.95,69.65,10</coordinates></Point></Placemark>
<Placemark><name>Lake</name><Polygon><outerBoundaryIs><LinearRing><coordinates>1,1 2,2 3,1 1,1</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>
<Placemark><name>Line</name><LineString><coordinates>10.4,63.4,0
 10.5,63.5,0</coordinates></LineString></Placemark></Document></kml>"""
        val GX_KML = """<kml xmlns="http://www.opengis.net/kml/2.2" xmlns:gx="http://www.google.com/kml/ext/2.2"><Placemark><name>gx</name>
<gx:Track><when>2024-05-01T10:00:00Z</when><when>2024-05-01T10:01:00Z</when><when>2024-05-01T10:02:00Z</when>
<gx:coord>8.1 61.1 100</gx:coord><gx:coord>8.2 61.2 110</gx:coord><gx:coord>8.3 61.3 120</gx:coord></gx:Track></Placemark></kml>"""
        val TCX = """<TrainingCenterDatabase xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2"><Activities>
<Activity Sport="Running"><Id>2024-05-01T10:00:00Z</Id><Lap><Track>
<Trackpoint><Time>2024-05-01T10:00:00Z</Time><Position><LatitudeDegrees>58.1</LatitudeDegrees><LongitudeDegrees>6.1</LongitudeDegrees></Position><AltitudeMeters>3</AltitudeMeters></Trackpoint>
<Trackpoint><Time>2024-05-01T10:01:00Z</Time><HeartRateBpm><Value>120</Value></HeartRateBpm></Trackpoint>
<Trackpoint><Time>2024-05-01T10:02:00Z</Time><Position><LatitudeDegrees>58.2</LatitudeDegrees><LongitudeDegrees>6.2</LongitudeDegrees></Position></Trackpoint>
</Track></Lap></Activity></Activities></TrainingCenterDatabase>"""
    }
}
