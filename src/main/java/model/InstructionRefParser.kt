package model

/**
 * Reads the stored reference to where a route's instructions came from (the "instrRef" column).
 */
object InstructionRefParser {

    /** The reference as text; empty when the route has none. */
    class InstructionRef(private val text: String) {
        fun serialize() = text
    }

    @JvmStatic
    fun parse(text: String?) = InstructionRef(text ?: "")
}
