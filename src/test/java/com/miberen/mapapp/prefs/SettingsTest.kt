package com.miberen.mapapp.prefs

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.routedb.PlaceDatabase
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.miberen.mapapp.IabRepository
import com.miberen.mapapp.MapAppStartActivity2
import com.miberen.mapapp.ModeChecker
import com.miberen.mapapp.NorwayMapsActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RestoreActivity
import com.miberen.mapapp.SkuCache
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.freshViewModelFactory
import com.miberen.mapapp.mapAfterLicence
import com.miberen.mapapp.openMap
import com.miberen.mapapp.rows
import com.miberen.mapapp.settle
import com.miberen.mapapp.dlg.ImageScaleActivity
import com.miberen.mapapp.lists.WaypointListActivity
import model.Waypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import utils.PhotoOpener
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Settings, licence and purchase, and the other screens of the drawer and the options.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(ctx)

    @Before
    fun setUp() {
        StandInServer.start()
        freshViewModelFactory()
    }

    private fun <T : android.app.Activity> next(from: android.app.Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().visible().get()
    }

    private fun fragment(act: BasePreferenceActivity) =
        act.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat

    /** Chooses entry [index] of the list setting [key] in its dialog, as the user does. */
    private fun choose(act: BasePreferenceActivity, key: String, index: Int) {
        fragment(act).findPreference<ListPreference>(key)!!.performClick()
        settle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, index, 0) }
        settle(100)
    }

    private fun unitsScreen(): V11UnitsAndFormatsPreferenceActivity {
        val options = next(mapAfterLicence().apply { openOptions() }, V11OptionsActivity::class.java)
        fragment(options).findPreference<Preference>("scr_units")!!.performClick()
        return next(options, V11UnitsAndFormatsPreferenceActivity::class.java)
    }

    private fun listRow(): android.view.View {
        val list = Robolectric.buildActivity(WaypointListActivity::class.java).setup().visible().get()
        settle(500)
        return rows(list.recyclerView)[0]
    }

    private fun coordsInList() = listRow().findViewById<TextView>(R.id.coords).text.toString()

    @Test
    fun anotherCoordinateFormatChangesTheCoordinatesOfTheList() {
        PlaceDatabase.get(ctx).addWaypoint(Waypoint("Hut", 60.5, 7.25, 1000L))
        val units = unitsScreen()
        assertTrue(coordsInList().startsWith("60.5000° N"))
        choose(units, "pref_def_coord_format", 2)
        assertEquals("pref_def_coords_latlon.dms", prefs.getString("pref_def_coord_format", null))
        assertTrue(coordsInList().startsWith("60°30'"))
    }

    @Test
    fun aProjectedReferenceShowsMetresAndAGridFormatKeepsWgs84() {
        PlaceDatabase.get(ctx).addWaypoint(Waypoint("Hut", 60.5, 7.25, 1000L))
        val units = unitsScreen()
        val format = fragment(units).findPreference<ListPreference>("pref_def_coord_format")!!
        choose(units, "pref_def_coord_ref", 2)
        // x/y in UTM zone 32: the format setting does not apply
        assertFalse(format.isEnabled)
        assertEquals(ctx.getString(R.string.coordFormatUnavailable), format.summary)
        val (x, y) = coordsInList().split(", ").map { it.replace(",", "").toDouble() }
        assertEquals(403_000.0, x, 2000.0)
        assertEquals(6_708_000.0, y, 2000.0)

        // UTM beside another datum's latitude and longitude is refused with a message
        choose(units, "pref_def_coord_ref", 0)
        assertTrue(format.isEnabled)
        choose(units, "pref_def_coord_format", 3)
        choose(units, "pref_def_coord_ref", 1)
        assertEquals("epsg:4326", prefs.getString("pref_def_coord_ref", null))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(coordsInList().startsWith("32V"))
    }

    @Test
    fun imperialUnitsShowDistancesInMiles() {
        PlaceDatabase.get(ctx).addWaypoint(Waypoint("Hut", 60.5, 7.25, 1000L))
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 60.0; longitude = 7.25; time = 1 })
        val units = unitsScreen()
        assertTrue(listRow().findViewById<TextView>(R.id.distance).text.endsWith("km"))
        choose(units, "cb_units_list", 1)
        assertTrue(listRow().findViewById<TextView>(R.id.distance).text.endsWith("mi"))
    }

    @Test
    fun licencePagesTheConsentAnswerAndTheAcceptanceAreKept() {
        val start = Robolectric.buildActivity(MapAppStartActivity2::class.java).setup().visible().get()
        settle(100)
        assertTrue(start.findViewById<TextView>(R.id.assetText).text.startsWith("License"))
        start.findViewById<android.view.View>(ViewIds.btnShowPrivacyPolicy).performClick()
        settle(100)
        assertTrue(start.findViewById<android.view.View>(ViewIds.btnAgree).isShown)
        // Continue leads to the consent page first
        start.findViewById<android.view.View>(ViewIds.btnContinue).performClick()
        settle(100)
        assertFalse(ModeChecker.isReady(ctx))
        start.findViewById<android.view.View>(R.id.consentDeny).performClick()
        assertEquals("DENIED", prefs.getString("consent.result", null))
        start.findViewById<android.view.View>(ViewIds.btnContinue).performClick()
        settle(500)
        assertTrue(ModeChecker.isReady(ctx))
        // the map does not ask again
        val map = next(start, NorwayMapsActivity::class.java)
        settle(100)
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        map.finish()
    }

    @Test
    fun purchasesReadUnpaidAndTheDrawerOffersTheUpgrade() {
        val map = mapAfterLicence()
        val repository = IabRepository.getInstance()!!
        assertFalse(ModeChecker.isFullVersion(ctx))
        // a purchase the store reports must verify, and nothing verifies without the app's key
        val purchase = Purchase("""{"productId":"full_version","purchaseState":0,"purchaseToken":"t"}""", "c2ln")
        repository.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(purchase))
        settle(500)
        assertTrue(SkuCache.getInstance(ctx).getSkus().isEmpty())
        assertFalse(ModeChecker.isFullVersion(ctx))

        val drawer = map.findViewById<ListView>(ViewIds.drawerList)
        val upgrade = (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as? com.miberen.mapapp.NavigationDrawerFragment.DrawerItem)?.title == ctx.getString(R.string.upgrade) }
        drawer.performItemClick(drawer.adapter.getView(upgrade, null, drawer), upgrade, 0)
        settle(500)
        assertNotNull(ShadowToast.getTextOfLatestToast())

        // once a purchase is recorded (here by the test itself) the entry goes
        SkuCache.getInstance(ctx).storeSkus(ctx, listOf("full_version"))
        val items = drawer.adapter.count
        map.supportFragmentManager.fragments.forEach { it.onPause(); it.onResume() }
        assertEquals(items - 1, drawer.adapter.count)
    }

    @Test
    fun styleSettingsAreKeptAsTheNumbersTheAppReadsAndTheRatingOpensTheStore() {
        val style = Robolectric.buildActivity(V11TrackStylePreferenceActivity::class.java).setup().visible().get()
        choose(style, "pref_track_style_color", 1)
        assertEquals(0xFF1E88E5.toInt(), prefs.getInt("pref_track_style_color", 0))
        assertEquals(4, prefs.getInt("pref_track_style_line_width_int", 0))

        val store = Intent(Intent.ACTION_VIEW, Uri.parse(ModeChecker.getStoreUrl(ctx)))
        shadowOf(ctx.packageManager).addResolveInfoForIntent(store, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "store"; name = "Store" }
        })
        val options = Robolectric.buildActivity(V11OptionsActivity::class.java).setup().get()
        fragment(options).findPreference<Preference>("rate")!!.performClick()
        val rating = Robolectric.buildActivity(com.miberen.mapapp.RatingForwardActivity::class.java, shadowOf(options).nextStartedActivity).setup().get()
        assertTrue(rating.isFinishing)
        assertEquals(store.data, shadowOf(ctx).nextStartedActivity.data)
        assertTrue(prefs.getBoolean("app_rated", false))
    }

    @Test
    fun theGoProBannerOffersTheUpgradeAndTheTestScreenSwitchesNightMode() {
        mapAfterLicence()
        val banner = Robolectric.buildActivity(com.miberen.mapapp.TestGoProAdBannerActivity::class.java).setup().get()
        banner.findViewById<android.view.View>(R.id.adbannercontainer).performClick()
        settle(300)
        assertNotNull(ShadowToast.getTextOfLatestToast())
        banner.findViewById<android.view.View>(R.id.night_mode).performClick()
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode())
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun theImageViewerOpensAnImageFile() {
        val file = File(ctx.cacheDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val host = openMap()
        PhotoOpener.openFile(host, PhotoOpener.uriFor(host, file))
        val viewer = next(host, ImageScaleActivity::class.java)
        settle(500)
        val image = viewer.findViewById<com.miberen.mapapp.ui.ScalableImageView>(ViewIds.imgScaleView).drawable
        assertEquals(40 to 20, image.intrinsicWidth to image.intrinsicHeight)
    }

    @Test
    fun restoreReplacesTheAppsFilesWithTheBackup() {
        val backup = File(ctx.cacheDir, "data.atlbackup")
        ZipOutputStream(backup.outputStream()).use {
            it.putNextEntry(ZipEntry("files/notes.txt"))
            it.write("restored".toByteArray())
            it.putNextEntry(ZipEntry("../outside.txt"))
        }
        val map = mapAfterLicence()
        map.restoreIfNeeded()
        val intent = shadowOf(map).nextStartedActivity.setData(Uri.fromFile(backup))
        Robolectric.buildActivity(RestoreActivity::class.java, intent).setup()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle(500)
        assertEquals("restored", File(ctx.dataDir, "files/notes.txt").readText())
        assertFalse(File(ctx.dataDir.parentFile, "outside.txt").exists())
    }

    @Test
    fun optionsOpenTheDebugReportAndHelpShowsItsPage() {
        val map = mapAfterLicence()
        map.openHelp()
        settle(100)
        assertTrue(map.findViewById<TextView>(R.id.assetText).text.startsWith("Help"))
        map.onBackPressedDispatcher.onBackPressed()
        settle(100)
        assertFalse(map.isFinishing)
        map.openOptions()
        val options = next(map, V11OptionsActivity::class.java)
        fragment(options).findPreference<Preference>("debug_info")!!.performClick()
        settle(100)
        val report = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(report.findViewById<TextView>(android.R.id.message).text.contains("Target Market: Google"))
    }
}
