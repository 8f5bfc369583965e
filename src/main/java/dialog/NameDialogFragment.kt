package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment

/**
 * Asks for a name (title "title", preset "name"). A non-blank name goes with "action", the item ids
 * "ids" and the bundle "extra" to the [Listener]: the parent fragment, else the activity.
 */
class NameDialogFragment : DialogFragment() {

    interface Listener {
        fun onNameEntered(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val edit = EditText(requireContext()).apply { setText(args.getString("name")) }
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setView(edit)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = edit.text.toString().trim()
                val listener = parentFragment as? Listener ?: activity as? Listener
                if (name.isNotEmpty()) listener?.onNameEntered(args.getInt("action"), name, args.getLongArray("ids"), args.getBundle("extra"))
            }
            .create()
    }

    companion object {
        fun create(action: Int, title: String, name: String?, ids: LongArray?) = NameDialogFragment().apply {
            arguments = Bundle().apply {
                putInt("action", action)
                putString("title", title)
                putString("name", name)
                putLongArray("ids", ids)
            }
        }
    }
}
