package com.miberen.mapapp

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import geo.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.routedb.LayerManager
import util.BitFlags

class MapAppViewModel(app: Application) : AndroidViewModel(app), MapInitializer.ZoomChangeListener {

    val statusLiveData = MutableLiveData(false)

    private val mapAppSpecifics = AppContext.getMapAppSpecifics(app.applicationContext)
    private val scope = CoroutineScope(Dispatchers.Main)

    private val pendingData : MutableLiveData<Any> = MutableLiveData()

    var ready: Boolean = false

    var zoomLevel: Int = 0

    private var mapReady: Boolean = false
    var layerChanged: Boolean = false
    var hasOverlay: Boolean = false
    var selectedLayer: GeoPoint? = null

    private var registered: Boolean = false

    init {
        AppContext.getMapAppSpecifics(app.applicationContext).createTileCache(app).let { tCache ->
            tCache.initialize(app, object : MapInitializer.InitListener {
                override fun onInitResult(initResult: MapInitializer.InitResult) {
                    // Any status other than ERROR counts as ready.
                    mapReady = initResult.status != MapInitializer.InitResult.InitStatus.ERROR
                    layerChanged = tCache.checkLayerChanged(app.applicationContext)
                    // Zoom callbacks are only received after initialisation has reported a result.
                    tCache.listeners += this@MapAppViewModel
                }
            })
        }
    }

    override fun onZoomChanged(oldState: Int, newState: Int) {
        // Reacts only when bit 256 goes from clear to set, not while it stays set. postValue is
        // used because it works from any thread.
        if (!BitFlags.hasFlag(oldState, 256) && BitFlags.hasFlag(newState, 256)) {
            layerChanged = true
            statusLiveData.postValue(true)
        }
    }

    fun openLayerIfAllowed(act: FragmentActivity, layerInfo: LayerManager.EventType): Boolean {
        // Opens the screen only while no layer change has been seen and the layer's class is in
        // the cache-info list.
        if (!layerChanged && mapAppSpecifics.getCacheInfoClassNames().contains(layerInfo.className)) {
            ModeChecker.openLayerScreen(act)
            return true
        }

        return false
    }

    fun shouldShowPrompt(): Boolean {
        // All four conditions must hold. zoomLevel must be above 3.
        return !ready && zoomLevel > 3 && mapReady && !layerChanged
    }

    override fun onCleared() {
        super.onCleared()
        if (registered) {
            AppContext.getMapAppSpecifics(getApplication<Application>().applicationContext)
                .createTileCache(getApplication<Application>()).listeners -= this
        }
    }
}
