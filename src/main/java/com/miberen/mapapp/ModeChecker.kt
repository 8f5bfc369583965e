package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import android.widget.Toast
import androidx.preference.PreferenceManager
import java.io.File

/**
 * Licence and version gate: whether the licence was accepted, whether the full version was bought,
 * where the store listing is, and where the map caches its tiles.
 */
object ModeChecker {

    private const val PREF_LICENSE_ACCEPTED = "lic_accepted"

    /** True once the user accepted the licence at the start. */
    fun isReady(app: Application): Boolean =
        PreferenceManager.getDefaultSharedPreferences(app).getBoolean(PREF_LICENSE_ACCEPTED, false)

    fun setReady(app: Application) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PREF_LICENSE_ACCEPTED, true).apply()
    }

    /** Sends the user through the start, which asks for the licence. */
    fun requestSetup(activity: Activity) {
        activity.startActivity(Intent(activity, AppContext.getMapAppSpecifics(activity).startActivityClass))
    }

    /** True when a purchase of the full version is recorded. */
    fun isFullVersion(app: Application): Boolean = SkuCache.getInstance(app).getSkus().isNotEmpty()

    /** The full version needs no consent checks. */
    fun isEnabled(app: Application): Boolean = isFullVersion(app)

    fun getStoreUrl(ctx: Context): String = AppContext.getMapAppSpecifics(ctx).marketUri.toString()

    /**
     * Offers the full version: the store's purchase flow for the products not bought yet
     * ([IabRepository]); when the store cannot be reached its message is shown.
     */
    fun showUpgrade(activity: Activity) {
        val repository = IabRepository.getInstance() ?: return requestSetup(activity)
        repository.queryProductDetails(InAppProduct.values().toList(), object : ProductDetailsListener {
            override fun onProductDetails(products: List<ProductPurchase>) {
                products.firstOrNull { it.purchase == null }?.let { activity.runOnUiThread { repository.launchPurchaseFlow(activity, it.productDetails) } }
            }

            override fun onError(message: String) {
                activity.runOnUiThread { Toast.makeText(activity, message.ifEmpty { activity.getString(R.string.gplay_bl_not_avail) }, Toast.LENGTH_LONG).show() }
            }
        })
    }

    /** Tells that the free version's limit is reached and offers the upgrade. */
    fun showLimitDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.waypoint_limit_reached, AppLimits.MAX_WAYPOINTS))
            .setPositiveButton(R.string.upgrade) { _, _ -> showUpgrade(activity) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** True while the free version's waypoint limit stops storing more ([AppLimits]; it tells so). */
    fun isRestricted(activity: Activity): Boolean = AppLimits.isLimitReached(activity)

    /** A new waypoint at a search result, named after it. */
    fun toWaypoint(ctx: Context, result: search.SearchResult): model.Waypoint? =
        model.Waypoint(result.label ?: "", result.latitude, result.longitude, System.currentTimeMillis()).apply {
            description = result.description
        }

    /** The folder holding one tile cache folder per layer ("tilecache" under the files root). */
    fun getCacheDirectory(ctx: Context): File = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "tilecache")

    /** The folder of the copies of files that other apps hand to the import. */
    fun getImportDir(ctx: Context): File = File(ctx.filesDir, "import").apply { mkdirs() }

    /** The SRID of a reference system setting such as "epsg:4326"; -1 when it names none. */
    fun parseSrid(refSystem: String): Int = refSystem.substringAfter(':').toIntOrNull() ?: -1
}
