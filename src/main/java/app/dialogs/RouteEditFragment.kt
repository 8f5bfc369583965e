package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.provider.BaseColumns
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.routedb.RouteDatabase
import com.miberen.mapapp.R

/**
 * Edits the name and description of the stored route whose id is the argument [BaseColumns._ID];
 * OK stores them in the [RouteDatabase], which tells its listeners.
 */
class RouteEditFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val db = RouteDatabase.get(requireContext())
        val route = db.getRouteInfo(requireArguments().getLong(BaseColumns._ID, -1L))
        val view = layoutInflater.inflate(R.layout.route_edit_fragment, null)
        val name = view.findViewById<EditText>(R.id.route_name).apply { setText(route?.name) }
        val description = view.findViewById<EditText>(R.id.route_desc).apply { setText(route?.description) }
        return AlertDialog.Builder(requireContext()).setTitle(R.string.edit_route).setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                route?.let {
                    it.name = name.text.toString()
                    it.description = description.text.toString()
                    db.updateRouteInfo(it)
                }
            }
            .setNegativeButton(android.R.string.cancel, null).create()
    }
}
