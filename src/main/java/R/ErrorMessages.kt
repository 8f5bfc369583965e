package R

import android.content.Context

/**
 * The text shown to the user for a failure.
 */
object ErrorMessages {
    /** The exception's own message, else its class name. */
    fun getMessage(e: Throwable, ctx: Context? = null): String =
        e.localizedMessage?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
}
