package R

import android.content.Context
import java.io.File
import java.text.DateFormat

/**
 * Logging facade; the logging functions do nothing.
 */
object ErrorLogger {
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
    }

    fun warn(warnMsg: String) {

    }

    fun log(s: String?, logTag: String = "com.example.mapapp") {

    }

    @JvmStatic
    fun debug(s: String?) {

    }

    fun getCacheFile(): File? {
        return cacheFile
    }

    fun deleteCacheFile() {
        // The reference is cleared only after a delete of an existing file. A missing file leaves
        // cacheFile unchanged.
        if (cacheFile?.exists() == true) {
            cacheFile!!.delete()
            cacheFile = null
        }
    }
}
