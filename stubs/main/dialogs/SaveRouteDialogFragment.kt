/*
 * Stand-in: saving a route edited on the map (mapedit.RouteEditController, a stand-in) is not in
 * this code base; the dialog shows its title and closes.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class SaveRouteDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(requireArguments().getString("title")).create()
}
