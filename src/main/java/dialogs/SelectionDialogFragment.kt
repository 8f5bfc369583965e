package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Lets the user pick one of the strings of the argument "slct.arr" (title "title"); the choice
 * (its index, or its value from "slct.retvals.arr") goes with the argument "action" to the
 * activity, a [SelectionResultListener]. With "timed" the dialog closes by itself.
 */
class SelectionDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setItems(args.getStringArray("slct.arr") ?: emptyArray()) { _, which ->
                val value = args.getIntArray("slct.retvals.arr")?.get(which) ?: which
                (activity as? SelectionResultListener)?.onSelectionResult(args.getInt("action"), intArrayOf(value))
            }
            .create()
    }

    override fun onStart() {
        super.onStart()
        // "timed": the choice closes by itself after a while
        if (requireArguments().getBoolean("timed")) dialog?.window?.decorView?.postDelayed({ dismissAllowingStateLoss() }, 10_000)
    }
}
