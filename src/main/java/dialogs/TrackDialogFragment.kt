package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIds
import R.TrackProfileLoader

/**
 * The route made of the stored track "track_id" (its profile, [TrackProfileLoader]), in the track's
 * direction or reversed; the new route is shown on the map.
 */
class TrackDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val trackId = requireArguments().getLong("track_id", -1L)
        val choices = arrayOf(getString(ResourceIds.bt_pos_create_route), getString(R.string.create_route_reversed))
        return AlertDialog.Builder(requireContext()).setItems(choices) { _, which ->
            val activity = activity
            TrackProfileLoader.load(requireContext(), trackId, which == 1) { routeId ->
                (activity as? BaseMapActivity)?.restoreRouteIds(longArrayOf(routeId))
            }
        }.create()
    }
}
