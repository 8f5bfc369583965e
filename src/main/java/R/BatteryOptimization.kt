/*
 * Helps the app get out of Android's battery optimization. A boolean resource says whether that is
 * required, PowerManager says whether the package is still optimized, and
 * requestIgnoreOptimization opens a system screen. When the resource flag is set, that screen is
 * the per-app request dialog. When the flag is clear, it is the general settings list, shown only
 * if some activity can handle it.
 */
package R

import R.AppLog.logError
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import com.miberen.mapapp.LayoutBoolRes

object BatteryOptimization {

    private fun hasSettingsActivity(context: Context): Boolean {
        // Gives false when there is no package manager, and otherwise true only if an activity
        // resolves the settings action, so a screen that does not exist is never started.
        return context.packageManager?.let { pm ->
            val action = android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            val intent = Intent(action)
            pm.resolveActivity(intent, 0) != null

        } ?: false
    }

    fun isConfiguredRequired(ctx: Context) = ctx.resources.getBoolean(LayoutBoolRes.batteryOptimization)

    fun isOptimized(ctx: Context): Boolean {
        val pMgr = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The value is inverted: a package the system already ignores counts as not optimized.
        return !pMgr.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    fun requestIgnoreOptimization(activity: Activity) {
        val ctx = activity.applicationContext

        if (activity.resources.getBoolean(LayoutBoolRes.batteryOptimization)) {
            try {
                val action = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                val intent = Intent(action)
                // The "package:" URI names this app, so the dialog asks about it alone.
                intent.data = Uri.parse("package:${ctx.packageName}")
                activity.startActivity(intent)

            } catch (e: Exception) {
                // A failed launch is only logged, and the caller gets no result either way.
                logError(e)
            }

        } else if (hasSettingsActivity(ctx)) {
            try {
                val action = android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                activity.startActivity(Intent(action))

            } catch (e: Exception) {
                logError(e)
            }
        }
    }
}
