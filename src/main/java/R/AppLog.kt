/*
 * Sends messages and throwables to the Android log at error, warning, info and debug levels, under
 * a fixed default tag that the error and info methods let callers replace. It also holds an
 * optional cache file reference that can be read or deleted.
 */
package R

import android.content.Context
import android.util.Log
import java.io.File
import java.text.DateFormat

/**
 * Logging facade of the app: writes to the Android log.
 */
object AppLog {
    private var cacheFile: File? = null
    private val dateFormat: DateFormat by lazy {
        createDateFormat()
    }

    private fun createDateFormat(): DateFormat {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG)
    }

    fun init (ctx: Context) {
        // no-op
    }

    @JvmStatic
    fun logError(t: Throwable) {
        logErrorTagged(t)
    }

    @JvmStatic
    fun logErrorTagged(t: Throwable, logTag: String = "com.example.mapapp") {
        Log.e(logTag, t.toString(), t)
    }

    fun warn(warnMsg: String) {
        Log.w("com.example.mapapp", warnMsg)
    }

    fun log(s: String?, logTag: String = "com.example.mapapp") {
        // A null message is logged as the text "null", because the log call needs a non-null
        // string.
        Log.i(logTag, s ?: "null")
    }

    @JvmStatic
    fun debug(s: String?) {
        Log.d("com.example.mapapp", s ?: "null")
    }

    fun getCacheFile(): File? {
        return cacheFile
    }

    fun deleteCacheFile() {
        // The file is deleted and the reference cleared only when the file exists; a missing file
        // leaves the reference unchanged.
        if (cacheFile?.exists() == true) {
            cacheFile!!.delete()
            cacheFile = null
        }
    }
}
