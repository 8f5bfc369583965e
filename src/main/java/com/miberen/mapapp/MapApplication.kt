package com.miberen.mapapp

import android.app.Application
import R.UnitFormatter

/**
 * The application: sets up [AppContext] with the flavour of this app, [NorwayMapAppSpecifics].
 */
open class MapApplication : Application() {

    open fun createMapAppSpecifics(): MapAppSpecifics = NorwayMapAppSpecifics()

    override fun onCreate() {
        super.onCreate()
        AppContext.init(this)
        UnitFormatter.followPreferences(this)
    }
}
