package R

/**
 * One edit that [UndoHistory] can apply, take back and apply again.
 */
interface Operation {
    /** Shown to the user beside undo and redo; may be null. */
    val description: String?

    fun execute()

    fun undo()

    fun redo()
}
