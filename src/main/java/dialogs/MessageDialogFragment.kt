package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment

/**
 * Shows the message "msg" (title "title"). Its positive button ("bt.pos.txt"; hidden when
 * "bt.pos.visible" is false) hands "action" and "returnData" to the [ResultListener]: the parent
 * fragment, else the activity.
 */
class MessageDialogFragment : DialogFragment() {

    interface ResultListener {
        fun onDialogResult(action: Int, returnData: Intent?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setMessage(args.getString("msg"))
            .setNegativeButton(android.R.string.cancel, null)
        if (args.getBoolean("bt.pos.visible", true)) {
            builder.setPositiveButton(args.getString("bt.pos.txt") ?: getString(android.R.string.ok)) { _, _ ->
                val listener = parentFragment as? ResultListener ?: activity as? ResultListener
                listener?.onDialogResult(args.getInt("action"), BundleCompat.getParcelable(args, "returnData", Intent::class.java))
            }
        }
        return builder.create()
    }
}
