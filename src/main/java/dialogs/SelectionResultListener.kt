package dialogs

/**
 * Implemented by the activity that opens a selection dialog; gets the dialog's "action" and the
 * chosen positions.
 */
interface SelectionResultListener {
    fun onSelectionResult(actionCode: Int, selected: IntArray)
}
