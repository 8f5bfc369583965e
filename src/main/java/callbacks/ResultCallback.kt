package callbacks

/**
 * Reports whether an operation succeeded.
 */
fun interface ResultCallback {
    fun onResult(ok: Boolean)
}
