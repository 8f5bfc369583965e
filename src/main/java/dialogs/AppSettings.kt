package dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Text entry dialog: one field per hint in "text.hints", filled from "text.sugs". OK sends the
 * texts as the string array "names" in the fragment result named by "reqKey".
 */
class AppSettings : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val ctx = requireContext()
        val sugs = args.getStringArray("text.sugs")
        val fields = (args.getStringArray("text.hints") ?: emptyArray()).mapIndexed { i, h ->
            EditText(ctx).apply {
                hint = h
                setText(sugs?.getOrNull(i))
            }
        }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            fields.forEach { addView(it) }
        }
        return AlertDialog.Builder(ctx)
            .setTitle(args.getString("title"))
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val result = Bundle().apply { putStringArray("names", fields.map { it.text.toString() }.toTypedArray()) }
                parentFragmentManager.setFragmentResult(args.getString("reqKey") ?: "", result)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
