package com.miberen.mapapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The consent checker of the app: a dialog with [title] and [message] asks once for consent;
 * the answer is kept and handed to [MapAppSpecifics.onConsentChecked]. There is no ad service in
 * this app, so the answer changes nothing else.
 */
class DefaultConsentChecker(ctx: Context, private val title: String, private val message: String) : ConsentChecker {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)
    private var dialog: AlertDialog? = null

    override fun startChecks(activity: Activity) {
        if (prefs.contains(PREF_CONSENT) || dialog?.isShowing == true) return
        dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> answer(activity, ConsentChecker.Result.GRANTED) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> answer(activity, ConsentChecker.Result.DENIED) }
            .show()
    }

    private fun answer(activity: Activity, result: ConsentChecker.Result) {
        dialog = null
        store(activity, result)
    }

    override fun pauseChecks() {
        dialog?.hide()
    }

    override fun resumeChecks() {
        dialog?.show()
    }

    override fun onBackRequested(activity: Activity) {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        private const val PREF_CONSENT = "consent.result"

        /** Keeps the user's answer (also given on the licence dialog's consent page). */
        fun store(activity: Activity, result: ConsentChecker.Result) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(PREF_CONSENT, result.name).apply()
            AppContext.getMapAppSpecifics(activity).onConsentChecked(activity, result)
        }
    }
}
