package R

import android.content.res.AssetManager
import java.util.Locale

object AssetHelper {

    /**
     * Checks if the asset with the given name exists
     */
    fun assetExists(assetManager: AssetManager, assetName: String): Boolean {
        return try {
            // use closes the opened stream, and any failure to open counts as missing.
            assetManager.open(assetName).use { true }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Add the default locale to the given base file name with the given suffix.
     *
     * Example: "basename" + "_de" + ".filetype"
     */
    fun localizedName(baseName: String, suffix: String): String {
        val langCode = Locale.getDefault().language

        val sb = StringBuilder("${baseName}_${langCode}")
        // The suffix is appended as given, so it must carry its own dot, e.g. "help" and ".html"
        // give "help_de.html" for language "de".
        if (suffix.isNotBlank()) sb.append(suffix)

        return sb.toString()
    }
}
