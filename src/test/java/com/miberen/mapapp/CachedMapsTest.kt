package com.miberen.mapapp

import android.app.Application
import android.location.Location
import android.view.View
import android.widget.TextView
import androidx.fragment.app.ListFragment
import androidx.test.core.app.ApplicationProvider
import app.routedb.LayerManager
import app.routedb.TrackManager
import cache.CacheMapType
import com.miberen.mapapp.ui.NumberEditView
import db.DownloadInfoStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

/**
 * Caching the map along a track for offline use, and the cached maps list and details.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CachedMapsTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun theMapAlongATrackIsDownloadedListedAndRemoved() {
        StandInServer.start()
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        val tracks = TrackManager.get(app)
        val trackId = tracks.createTrack("Nordmarka", 1_700_000_000_000L)
        for ((lat, lon) in listOf(59.95 to 10.70, 60.00 to 10.75)) {
            tracks.addPoint(trackId, 0, Location("gps").apply { latitude = lat; longitude = lon; time = 1_700_000_000_000L })
        }
        tracks.finishTrack(trackId)
        val osm = LayerManager.getInstance(app).getLayerInfos(true).first { it.className == AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java.name }

        val zoom = Robolectric.buildActivity(CacheMapSpecifyZoomActivity::class.java,
            android.content.Intent(app, CacheMapSpecifyZoomActivity::class.java).putExtra("cacheMapType", CacheMapType.Track.ordinal)
                .putExtra("trackOrRouteId", trackId).putExtra("tcId", osm.id).putExtra("zoomStart", 9)).setup().get()
        zoom.findViewById<NumberEditView>(R.id.zoomFromInput).value = 8
        zoom.findViewById<View>(R.id.btStartCaching).performClick()
        val started = shadowOf(zoom).nextStartedActivity
        assertEquals(BulkDownloadProgressFragmentActivity::class.java.name, started.component!!.className)

        Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java, started).setup()
        val store = DownloadInfoStore.get(app)
        settle(15000) { store.getDownloadInfos().singleOrNull()?.let { it.tilesTotal > 0 && it.tilesDone == it.tilesTotal } == true }
        val info = store.getDownloadInfos().single()
        assertEquals("Nordmarka", info.name)
        assertEquals(listOf(8, 9), info.zoomLevels.toList())
        assertTrue(info.tilesTotal >= 2 && info.tilesDone == info.tilesTotal)

        val list = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java).setup().get()
        val fragment = list.supportFragmentManager.fragments.filterIsInstance<ListFragment>().single()
        assertEquals(1, fragment.listAdapter!!.count)
        assertTrue(fragment.listAdapter!!.getItem(0).toString().startsWith("Nordmarka"))
        fragment.onListItemClick(fragment.listView, View(list), 0, 0)
        val detailsIntent = shadowOf(list).nextStartedActivity
        val details = Robolectric.buildActivity(CachedMapDetailsFragmentActivity::class.java, detailsIntent).setup().get()
        assertEquals("Nordmarka", details.findViewById<TextView>(R.id.tvCachedMapName).text.toString())
        details.findViewById<View>(R.id.btDeleteCachedMap).performClick()
        assertTrue(store.getDownloadInfos().isEmpty())
        assertTrue(details.isFinishing)
    }
}
