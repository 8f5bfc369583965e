package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.CoordFormatFactory
import geo.GeoPoint

/**
 * Shows a point (argument "gpoint") in the chosen coordinate format, in UTM and in MGRS.
 */
class CoordsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        @Suppress("DEPRECATION")
        val point = requireArguments().getParcelable<GeoPoint>("gpoint") ?: GeoPoint()
        val formats = listOf(CoordFormatFactory.fromDefaultPreferences(ctx), CoordFormatFactory.UtmFormatter(), CoordFormatFactory.MgrsFormatter())
        return AlertDialog.Builder(ctx)
            .setMessage(formats.joinToString("\n") { "${it.getDisplayName(ctx)}: ${it.format(point)}" })
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
