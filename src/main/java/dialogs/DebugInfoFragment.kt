package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Shows a plain-text report (argument "msg"), e.g. of [com.miberen.mapapp.DebugInfoReporter].
 */
class DebugInfoFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(requireArguments().getString("msg"))
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
