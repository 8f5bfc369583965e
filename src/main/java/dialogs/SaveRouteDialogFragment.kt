package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import app.routedb.RouteDatabase
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteCache

/**
 * Names and stores the route edited on the map ([RouteCache]): "title", the suggested name
 * "name.sug", "bt.neg.txt" and "cnclbl" shape the dialog; OK adds a new route, or gives the stored
 * one its new name and points.
 */
class SaveRouteDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        isCancelable = args.getBoolean("cnclbl", true)
        val name = EditText(requireContext()).apply {
            id = R.id.route_name
            setText(args.getString("name.sug"))
        }
        return AlertDialog.Builder(requireContext()).setTitle(args.getString("title")).setView(name)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val route = RouteCache.route ?: return@setPositiveButton
                val db = RouteDatabase.get(requireContext())
                route.routeInfo.name = name.text.toString()
                if (route.routeInfo.id == -1L) db.saveRouteBundle(route) else db.updateRoutePoints(route.routeInfo, route.points)
            }
            .setNegativeButton(args.getString("bt.neg.txt") ?: getString(android.R.string.cancel), null).create()
    }
}
