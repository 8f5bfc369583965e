package utils

/**
 * Text helpers.
 */
object StringUtils {

    /** [text] cut to [maxLength] characters, the last one an ellipsis when it was longer. */
    fun abbreviate(text: String, maxLength: Int): String =
        if (text.length <= maxLength) text else text.take(maxLength - 1) + "\u2026"
}
