package com.miberen.mapapp

import android.app.Application

/**
 * The app's component, handed out by [MapAppSpecifics.getAppComponent].
 */
interface AppComponent

class AppComponentImpl private constructor(val application: Application) : AppComponent {
    companion object {
        @Volatile
        private var instance: AppComponentImpl? = null

        fun getInstance(application: Application): AppComponentImpl =
            instance ?: synchronized(this) { instance ?: AppComponentImpl(application).also { instance = it } }
    }
}
