package R

import org.json.JSONObject

/**
 * Builds texts such as addresses from the properties of a JSON object.
 */
object AddressFormatter {
    /** The non-blank values of [keys] in this order, joined by [separator]. */
    fun joinValues(props: JSONObject, keys: Array<String>, separator: String = ", "): String =
        keys.mapNotNull { props.optStringOrNull(it)?.takeIf { v -> v.isNotBlank() } }.joinToString(separator)

    /** The value of the first of [keys] present, 0 for none. */
    fun optInt(json: JSONObject, vararg keys: String): Int =
        keys.firstOrNull { json.has(it) }?.let { json.getInt(it) } ?: 0
}
