package util

import android.webkit.MimeTypeMap
import com.miberen.mapapp.RouteFormats.RouteFormat

/**
 * MIME types of file extensions.
 */
object MimeUtils {

    /** The MIME types of the extensions [ext] that have one; null without extensions. */
    fun expand(ext: Array<String>?): List<String>? = ext?.mapNotNull { e ->
        RouteFormat.entries.firstOrNull { it.extension.equals(e, true) }?.mimeType
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(e.lowercase())
    }
}
