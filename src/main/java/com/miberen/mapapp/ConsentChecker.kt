package com.miberen.mapapp

import android.app.Activity

/**
 * Asks for the user's consent on the screens that show ads, until it was given. Screens call
 * [startChecks] when created, [pauseChecks]/[resumeChecks] with their lifecycle, and
 * [onBackRequested] before they close.
 */
interface ConsentChecker {
    fun startChecks(activity: Activity)
    fun pauseChecks()
    fun resumeChecks()
    fun onBackRequested(activity: Activity)

    enum class Result { GRANTED, DENIED }
}
