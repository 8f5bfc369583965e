package R

/**
 * Stores an index interval (start, end) as the text "start,end".
 */
object IntervalCodec {
    fun encode(interval: IntArray): String = "${interval[0]},${interval[1]}"

    /** The two indexes, or null for text of another form. */
    fun decode(text: String?): IntArray? {
        val parts = text?.split(',') ?: return null
        if (parts.size != 2) return null
        val start = parts[0].trim().toIntOrNull() ?: return null
        val end = parts[1].trim().toIntOrNull() ?: return null
        return intArrayOf(start, end)
    }
}
