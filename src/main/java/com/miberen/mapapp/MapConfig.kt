package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View

/**
 * Settings of a layer that draws its tiles on the device (e.g. the render theme of a map file);
 * [ConfigListener]s hear when a new configuration is made.
 */
abstract class MapConfig {

    interface ConfigListener {
        fun onConfigCreated(ctx: Context, configNameSuggestion: String)
        fun onError(errMsg: String)
    }

    protected val listeners = ArrayList<ConfigListener>()

    fun addConfigListener(listener: ConfigListener) {
        listeners.add(listener)
    }

    /** A view to change the settings; null when there is none. */
    open fun createView(activity: Activity, inflater: LayoutInflater): View? = null
}
