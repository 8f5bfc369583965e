package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Shows the entries of a string map (argument "stringMap", a Serializable map), one "key: value"
 * line each in key order, e.g. the tags of a feature or the details of a search result.
 */
class StringMapDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val map = requireArguments().getSerializable("stringMap") as? Map<String, String> ?: emptyMap()
        return AlertDialog.Builder(requireContext())
            .setMessage(map.toSortedMap().entries.joinToString("\n") { "${it.key}: ${it.value}" })
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
