package utils

/**
 * Text helpers.
 */
object StringUtils {

    /** [text] cut to [maxLength] characters, the last one an ellipsis when it was longer. */
    fun abbreviate(text: String, maxLength: Int): String =
        if (text.length <= maxLength) text else text.take(maxLength - 1) + "\u2026"

    /** The non-empty parts of [text] between the [delimiter]s. */
    fun split(text: String, delimiter: String): List<String> = text.split(delimiter).filter { it.isNotEmpty() }

    /** [name] without its extension ("osm.png" -> "osm"). */
    fun stripExtension(name: String): String = name.substringBeforeLast('.')
}
