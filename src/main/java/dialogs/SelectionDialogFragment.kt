package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Lets the user pick one of the strings of the argument "slct.arr" (title "title"); the choice
 * goes with the argument "action" to the activity, a [SelectionResultListener].
 */
class SelectionDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setItems(args.getStringArray("slct.arr") ?: emptyArray()) { _, which ->
                (activity as? SelectionResultListener)?.onSelectionResult(args.getInt("action"), intArrayOf(which))
            }
            .create()
    }
}
