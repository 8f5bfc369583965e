/*
 * Asks the user for a rating on creation, then finishes at once. requestRating reads a boolean
 * resource; when it is true and the helper from AppContext.getMapAppSpecifics reports
 * isUserDefinable, the helper's applyDisplayOptions shows its own prompt and reports back through
 * a callback. In every other case, or when that callback reports false, openStoreListing builds a
 * view intent from ModeChecker.getStoreUrl, starts it only when some activity resolves it, and
 * stores "app_rated" as true in the default shared preferences.
 */
package com.miberen.mapapp

import R.AppLog
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.preference.PreferenceManager

/**
 * Conditionally forward the user into the app's rating (or store listing).
 */
class RatingForwardActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestRating(this)

        // finish runs as soon as requestRating returns, so any later work happens in the helper's
        // callback or in the started store activity, not in this screen.
        finish()
    }

    companion object {

        private fun handleRatingResult(ctx: Context, b: Boolean) {
            // A true result ends here; only a false one falls through to the store page.
            if (!b) openStoreListing(ctx)
        }

        fun requestRating(activity: Activity) {
            // The application context serves resources, the callback and the store intent; the
            // activity itself is passed only to applyDisplayOptions.
            val ctx = activity.applicationContext

            val ruleWantsUserInput =
                ctx.resources.getBoolean(LayoutBoolRes.ratingDialogEnabled)

            if (ruleWantsUserInput) {
                val ratingHelper = AppContext.getMapAppSpecifics(ctx)
                if (ratingHelper.isUserDefinable()) {
                    ratingHelper.applyDisplayOptions(activity) { handleRatingResult(ctx, it) }
                    return
                }
            }
            // Reached when the resource is false or the helper is not user definable.
            openStoreListing(ctx)
        }

        private fun openStoreListing(ctx: Context) {
            try {
                val uri = Uri.parse(
                    ModeChecker.getStoreUrl(ctx)
                )
                val storeDetailsWanted =
                    Intent(Intent.ACTION_VIEW, uri)

                // only start if an activity can handle the intent
                val googlePlay = storeDetailsWanted.resolveActivity(ctx.packageManager)
                if (googlePlay != null) {
                    // The intent is started from the application context rather than an activity,
                    // which Android requires to carry FLAG_ACTIVITY_NEW_TASK.
                    storeDetailsWanted.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(storeDetailsWanted)
                    val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
                    // The preference is written only after startActivity returns without throwing,
                    // so an unresolved intent leaves "app_rated" unchanged.
                    sp.edit().putBoolean("app_rated", true).apply()
                }
            } catch (e: Exception) {
                // Any exception from parsing, resolving or starting is logged and its message is
                // shown as a short toast.
                AppLog.logErrorTagged(e)
                Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }

        }
    }
}
