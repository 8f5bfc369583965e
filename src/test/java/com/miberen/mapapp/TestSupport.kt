package com.miberen.mapapp

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

// The steps the tests share: the app's start as a new user, the map screen, its layer chooser, the rows of a list,
// a view in a tree, a view drawn, the tracking service, and letting background work finish.

/** Runs the main looper for [ms], or until [until] holds (then true), while background work posts to it. */
fun settle(ms: Long = 300, until: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        if (until()) return true
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return false
}

/** The view models' factory keeps the first test's application; each test needs its own. */
fun freshViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** The start as a new user passes it: Continue leads to the consent page, there it accepts the licence. */
fun acceptLicence(): MapAppStartActivity2 =
    Robolectric.buildActivity(MapAppStartActivity2::class.java).setup().visible().get().apply {
        repeat(2) { findViewById<View>(ViewIds.btnContinue).performClick() }
    }

/** The map a new user reaches: the licence accepted at the start, then the map it opens. */
fun mapAfterLicence(): NorwayMapsActivity {
    val start = acceptLicence()
    settle(5000) { shadowOf(start).peekNextStartedActivity() != null }
    return openMap(shadowOf(start).nextStartedActivity)
}

/** The map screen opened by [intent] (by the launcher when null), its outside requests going to the stand-in server. */
fun openMap(intent: Intent? = null): NorwayMapsActivity {
    StandInServer.start()
    return Robolectric.buildActivity(NorwayMapsActivity::class.java, intent).setup().visible().get()
}

/** Opens the layer chooser as the drawer's layers entry does and shows its tab [tab]. */
fun openLayerTab(map: NorwayMapsActivity, tab: Int): BaseTabFragment {
    map.closeDrawerThen { map.refreshContent() }
    settle(300)
    val chooser = map.supportFragmentManager.findFragmentByTag("layerToggle") as LayerTabsFragment
    chooser.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.layerPager).currentItem = tab
    settle(300)
    return chooser.childFragmentManager.fragments.filterIsInstance<BaseTabFragment>().single { it.isResumed }
}

/** The first view of [type] in [v]'s tree, [v] itself included. */
fun <T : View> find(v: View, type: Class<T>): T? = when {
    type.isInstance(v) -> type.cast(v)
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
    else -> null
}

/** [view] drawn into a new bitmap; a map view places its overlays and asks for its tiles as it draws. */
fun draw(view: View): Bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

/** The rows of [list] (a RecyclerView or ListView), laid out 1000 x 2000. */
fun rows(list: ViewGroup): List<View> {
    list.measure(0, 0)
    list.layout(0, 0, 1000, 2000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** Starts the tracking service and lets bindService hand out its binder, as the device does. */
fun bindTrackingService(app: Application): TrackingService.TrackingBinder {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val lm = app.getSystemService(LocationManager::class.java)
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val binder = Robolectric.setupService(TrackingService::class.java).onBind(null) as TrackingService.TrackingBinder
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackingService::class.java), binder)
    return binder
}

/** A GPS fix at the position, [sec] seconds after the first. */
fun feed(app: Application, lat: Double, lon: Double, sec: Int, speed: Float? = null) {
    val loc = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        time = 1_700_000_000_000L + sec * 1000L
        elapsedRealtimeNanos = sec * 1_000_000_000L
        accuracy = 5f
        speed?.let { this.speed = it }
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
    shadowOf(Looper.getMainLooper()).idle()
}
