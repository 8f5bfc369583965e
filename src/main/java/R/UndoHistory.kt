package R

/**
 * A class that can keep track of an undo-able history and provide undo and redo functionality.
 *
 * @param undoLabel Optional text for the undo position. Will be visible to the user.
 * @param redoLabel Optional text for the redo position. Will be visible to the user.
 */
class UndoHistory(private val undoLabel: String?, private val redoLabel: String?) {

    /**
     * A listener that can be notified of history changes.
     */
    interface HistoryListener {
        fun onHistoryChanged()
    }

    private val operations = mutableListOf<Operation>()

    /**
     * Ranges from 0 to operations.size; entries below it are applied and can be undone, entries
     * from it onwards can be redone.
     */
    private var position = 0

    private var listener: HistoryListener? = null

    private fun notifyListener() {
        listener?.onHistoryChanged()
    }

    /**
     * Set a listener that should be notified when the history changes.
     */
    fun setListener(listener: HistoryListener?) {
        this.listener = listener
    }

    /** A successful undo makes the next [redo] possible.  */
    fun undo(): Boolean {
        if (position > 0) {
            position--
            val op = operations[position]
            op.undo()
            notifyListener()
            return true
        }
        return false
    }

    /**
     * Redo the last undo. If [canRedo] return true, this method is guaranteed to call
     * [Operation.redo].
     */
    fun redo(): Boolean {
        if (position < operations.size) {
            val op = operations[position]
            position++
            op.redo()
            notifyListener()
            return true
        }
        return false
    }

    /**
     * Add an operation to the history. All future redo operations will be lost.
     */
    fun execute(op: Operation) {
        val size = operations.size
        if (position < size) {
            // Always removes at the same index because each removal shifts the later entries down,
            // so size - position entries are dropped.
            for (i in position until size) {
                operations.removeAt(position)
            }
        }
        // The redo entries are already gone before execute runs, even if execute throws.
        op.execute()
        operations.add(op)
        position++
        notifyListener()
    }

    /**
     * Effectively the same as canUndo, since position above 0 implies a non-empty list.
     */
    fun hasHistory(): Boolean {
        return operations.size > 0 && position != 0
    }

    fun canUndo(): Boolean {
        return position > 0
    }

    fun canRedo(): Boolean {
        return position < operations.size
    }

    /** Clear the entire history.  */
    fun clear() {
        operations.clear()
        position = 0
        notifyListener()
    }

    fun undoDescription(): String? {
        return when {
            // Without an undo label the result is null, even if the operation has a description.
            position > 0 && undoLabel != null -> {
                val sb = StringBuilder(undoLabel)
                val desc = operations[position - 1].description
                if (desc != null) {
                    sb.append(" ").append(desc)
                }
                sb.toString()
            }
            else -> undoLabel
        }
    }

    fun redoDescription(): String? {
        return when {
            // Describes the entry that redo would apply next, at position rather than position -
            // 1.
            position < operations.size && redoLabel != null -> {
                val sb = StringBuilder(redoLabel)
                val desc = operations[position].description
                if (desc != null) {
                    sb.append(" ").append(desc)
                }
                sb.toString()
            }
            else -> redoLabel
        }
    }
}
