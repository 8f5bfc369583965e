package com.miberen.mapapp

import android.app.Activity
import android.view.View

/**
 * The field cells of a trip master screen, the preferences its field order is kept in, and the
 * fields shown before the user chooses others.
 */
interface ViewConfig {
    fun views(): ArrayList<View>

    fun prefsName(): String

    fun defaultFields(): ArrayList<Int>

    /**
     * The cells of [activity]; the default fields fill them in the order speed, distance,
     * duration, average and maximum speed, altitude, heading, compass, ...
     */
    class Callbacks(private val activity: Activity, private val views: ArrayList<View>, private val prefsName: String) : ViewConfig {
        override fun views() = views

        override fun prefsName() = prefsName

        override fun defaultFields() = ArrayList(DEFAULT_FIELDS.take(views.size))
    }

    companion object {
        private val DEFAULT_FIELDS = listOf(1, 4, 10, 2, 3, 8, 9, 19, 7, 33, 23, 71, 28, 18, 22, 50, 51, 24, 26, 70)
    }
}
