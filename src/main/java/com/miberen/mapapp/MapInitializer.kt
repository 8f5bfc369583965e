package com.miberen.mapapp

import android.app.Application
import R.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Prepares what the map needs before it is shown: the tile cache directory. Built by
 * [MapAppSpecifics.createTileCache].
 */
class MapInitializer(app: Application) {

    interface InitListener {
        fun onInitResult(initResult: InitResult)
    }

    class InitResult(val status: InitStatus, val message: String? = null) {
        enum class InitStatus { OK, FALLBACK, ERROR }
    }

    /**
     * Creates the tile cache directory on the IO dispatcher and reports the result on the main
     * thread: ERROR when the directory cannot be created.
     */
    fun initialize(app: Application, listener: InitListener) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                val dir = ModeChecker.getCacheDirectory(app)
                if (dir.isDirectory || dir.mkdirs()) InitResult(InitResult.InitStatus.OK)
                else InitResult(InitResult.InitStatus.ERROR, "cannot create $dir")
            }
            AppLog.debug("map init: ${result.status} ${result.message ?: ""}")
            listener.onInitResult(result)
        }
    }

    fun release() {
    }
}
