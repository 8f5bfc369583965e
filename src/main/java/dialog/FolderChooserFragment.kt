package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import model.ListItem

/**
 * Lets the user pick one of the folders its parent fragment, an [ItemProvider], offers (title
 * "title"); the provider then moves its selection there.
 */
class FolderChooserFragment : DialogFragment() {

    interface ItemProvider {
        fun getFolderItems(): List<ListItem>

        fun moveToFolder(folderId: Long)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val provider = parentFragment as ItemProvider
        val folders = provider.getFolderItems()
        return AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString("title"))
            .setItems(folders.map { it.name ?: "" }.toTypedArray()) { _, which -> provider.moveToFolder(folders[which].id) }
            .create()
    }

    companion object {
        fun create(title: String) = FolderChooserFragment().apply { arguments = Bundle().apply { putString("title", title) } }
    }
}
