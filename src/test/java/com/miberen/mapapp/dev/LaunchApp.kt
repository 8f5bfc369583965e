package com.miberen.mapapp.dev

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

/**
 * "Start the program": launches the manifest's MAIN/LAUNCHER activity under Robolectric, optionally
 * clicks things, and writes a PNG after each step; outside requests go to the stand-in server
 * (stubs/server). Not a regular test (its name matches none of surefire's default includes); run it
 * with tools/run-app.sh or
 *   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Dapp.clicks=btnContinue,consentGrant,btnContinue]
 * -Dapp.clicks: comma-separated id names (R.id.*): an options-menu item or a view to click; when a
 * click starts another activity, that activity is launched and becomes the current one.
 * -Dapp.qualifiers: device (default w360dp-h640dp-xhdpi, i.e. 720x1280 px); -Dapp.out: output folder;
 * -Dapp.settle: ms to let background work finish before each screenshot (default 3000).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        StandInServer.start()
        RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers", "w360dp-h640dp-xhdpi"))
        val out = File(System.getProperty("app.out", "target/screenshots"))
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        var activity: Activity = start(launcher)
        var step = 0
        report(activity, out, step)
        val clicks = System.getProperty("app.clicks", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for (name in clicks) {
            val id = activity.resources.getIdentifier(name, "id", context.packageName)
            require(id != 0) { "no R.id.$name" }
            val view = activity.findViewById<android.view.View>(id)
            if (view != null) view.performClick() else check(shadowOf(activity).clickMenuItem(id)) { "cannot click $name" }
            settle()
            shadowOf(activity).nextStartedActivity?.let { activity = start(it) }
            report(activity, out, ++step, name)
        }
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().visible().get()
    }

    /** Lets the app's background work (map init, tile downloads) finish: -Dapp.settle ms, default 3000. */
    private fun settle() = com.miberen.mapapp.settle(System.getProperty("app.settle", "3000").toLong())

    /**
     * Robolectric draws views only when asked: the first capture lets the views start loading what
     * they show (map tiles), the second, after [settle], shows it.
     */
    private fun report(activity: Activity, out: File, step: Int, click: String? = null) {
        settle()
        Screenshots.capture(activity, File(out, "app-$step.png"))
        settle()
        val png = Screenshots.capture(activity, File(out, "app-$step.png"))
        println("[app] step $step${click?.let { " (clicked $it)" } ?: ""}: ${activity.javaClass.simpleName} -> ${png.absolutePath}")
    }
}
