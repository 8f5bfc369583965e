package fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import app.routedb.PlaceDatabase
import com.miberen.mapapp.WaypointIconProvider

/**
 * Lets the user pick a new icon (title "title") for the waypoint "wpId" of the "returnData" intent.
 */
class ActionFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val wpId = BundleCompat.getParcelable(args, "returnData", Intent::class.java)?.getLongExtra("wpId", -1L) ?: -1L
        val icons = WaypointIconProvider.IconSpec.entries
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setItems(icons.map { it.symbol() }.toTypedArray()) { _, which ->
                val db = PlaceDatabase.get(requireContext())
                db.getWaypoint(wpId)?.let {
                    it.iconId = icons[which].id
                    db.updateWaypoint(it)
                }
            }
            .create()
    }
}
