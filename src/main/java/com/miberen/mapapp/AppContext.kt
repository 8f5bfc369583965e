package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context
import R.UnitFormatter
import app.routedb.RouteDatabase

/**
 * App-wide access to the flavour of the app ([MapAppSpecifics]) and the objects built from it.
 * [init] creates the single instance from the [MapApplication]; repeated calls keep it (a new
 * application, as tests make, gets a new one).
 */
class AppContext private constructor(private val app: Application, val mapAppSpecifics: MapAppSpecifics) {

    /** The map screen of the flavour. */
    fun getMapActivityClass(): Class<*> = mapAppSpecifics.mapActivityClass

    /** The screen the app returns to from its lists: the map. */
    fun getMainActivityClass(): Class<*> = mapAppSpecifics.mapActivityClass

    fun getConsentChecker(ctx: Context): ConsentChecker? = mapAppSpecifics.getConsentChecker(ctx)

    fun mapInitializer(app: Application): MapInitializer = mapAppSpecifics.createTileCache(app)

    /** Applies the unit settings before texts are formatted. */
    fun prepare() = UnitFormatter.followPreferences(app)

    /** Counts one more use of the map's point panel ("usage_count"). */
    fun registerUsage() {
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putInt("usage_count", prefs.getInt("usage_count", 0) + 1).apply()
    }

    /** The route store. */
    fun getRouteDB() = RouteDatabase.get(app)

    /** Trip master fields of the flavour beside the common ones; none. */
    fun extraFields(): List<Int>? = null
    /** The keys of the layers the user bought (the layer chooser marks them). */
    fun getLayerKeys(): List<String> = SkuCache.getInstance(app).getSkus().toList()

    /** Track list actions of the flavour beside the common ones; none. */
    fun getTrackActions(activity: Activity): List<Any>? = null

    companion object {
        @Volatile
        private var instance: AppContext? = null

        /**
         * Creates the instance on the first call, with the flavour of the [MapApplication].
         */
        fun init(ctx: Context?) {
            val app = ctx?.applicationContext as? MapApplication ?: return
            if (instance?.app !== app) synchronized(this) {
                if (instance?.app !== app) instance = AppContext(app, app.createMapAppSpecifics())
            }
        }

        fun from(ctx: Context): AppContext {
            init(ctx)
            return instance ?: throw IllegalStateException("AppContext needs the MapApplication")
        }

        fun getMapAppSpecifics(ctx: Context): MapAppSpecifics = from(ctx).mapAppSpecifics
    }
}

/**
 * Shorthand for [AppContext.getMapAppSpecifics].
 */
fun getAppContext(ctx: Context): MapAppSpecifics = AppContext.getMapAppSpecifics(ctx)
