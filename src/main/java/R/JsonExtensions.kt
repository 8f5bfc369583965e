/*
 * Adds JSONObject lookups that return null or a default instead of throwing when a key is missing.
 */
package R

import org.json.JSONException
import org.json.JSONObject

fun JSONObject.getJSONObjectOrNull(key: String): JSONObject? {
    var jsonObject: JSONObject? = null
    try {
        if (has(key)) {
            // A present key whose value is not an object makes getJSONObject throw, and the catch
            // turns that into null.
            jsonObject = getJSONObject(key)
        }
    } catch (e: Exception) {
        // ignore
    }
    return jsonObject
}

fun JSONObject.getLongOrDefault(key: String, defVal: Long): Long {
    return if (has(key)) {
        getLong(key)
    } else defVal
}

fun JSONObject.getStringOrDefault(key: String, defVal: String): String {
    return if (has(key)) {
        getString(key)
    } else defVal
}

fun JSONObject.optStringOrNull(key: String): String? {
    return try {
        if (has(key)) {
            getString(key)
        } else null
    } catch (e: JSONException) {
        // Logs the error and returns null.
        AppLog.logError(e)
        null
    }
}
