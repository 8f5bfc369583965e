package dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import app.routedb.PlaceDatabase
import app.routedb.RouteDatabase
import app.routedb.ShapeStore
import app.routedb.TrackManager
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteFormats.RouteFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Waypoint
import R.AppLog
import R.ErrorMessages
import R.FileUtils
import R.ShareLinkBuilder
import util.FileStore
import java.io.File

/**
 * Shares or exports stored items: "dbItemType" names their store (0: waypoints, 2: tracks, 3: routes, 10: shapes), "dbItemIDs" the
 * items (or "tmpWPs" unsaved waypoints). The user picks a file format; the file is written into the cache and then shared, or,
 * with "export_only", saved to the downloads.
 */
class DbItemFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val exportOnly = args.getBoolean("export_only")
        val type = args.getInt("dbItemType", -1)
        val (store, formats) = storeFor(requireContext(), type)
        val ids = args.getLongArray("dbItemIDs") ?: LongArray(0)
        // unsaved waypoints (the point panels' share) come as "tmpWPs" instead of ids
        val tmpWPs = BundleCompat.getParcelableArrayList(args, "tmpWPs", Waypoint::class.java)?.filterNotNull()
        // waypoints are also shared as a link
        val link = if (type == 0 && !exportOnly) getString(R.string.share_link) else null
        return AlertDialog.Builder(requireContext())
            .setTitle(if (exportOnly) ResourceIds.export else ResourceIds.share)
            .setItems((formats.map { it.name } + listOfNotNull(link)).toTypedArray()) { _, which ->
                if (which == formats.size) shareLink(requireActivity(), tmpWPs ?: PlaceDatabase.get(requireContext()).getWaypoints(ids))
                else store?.let { export(requireActivity(), it, formats[which], ids, exportOnly, tmpWPs) }
            }
            .create()
    }

    private fun export(ctx: Context, store: DatabaseProvider, format: RouteFormat, ids: LongArray, exportOnly: Boolean, tmpWPs: List<Waypoint>?) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    val dir = File(ctx.cacheDir, "export").apply { mkdirs() }
                    (if (tmpWPs != null) PlaceDatabase.get(ctx).exportWaypoints(ctx, format, dir, null, tmpWPs)
                        else store.export(ctx, format, dir, null, ids))?.also { if (exportOnly) FileUtils.saveFile(ctx, it, ctx.getString(R.string.app_name)) }
                } ?: return@launch
                if (exportOnly) {
                    Toast.makeText(ctx, ctx.getString(R.string.exported_to, file.name), Toast.LENGTH_LONG).show()
                } else {
                    val uri = FileStore.storeFile(ctx, file)
                    val send = Intent(Intent.ACTION_SEND)
                        .setType(format.mimeType)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    ctx.startActivity(Intent.createChooser(send, ctx.getString(ResourceIds.share)))
                }
            } catch (e: Exception) {
                AppLog.logError(e)
                Toast.makeText(ctx, ErrorMessages.getMessage(e, ctx), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun shareLink(ctx: Context, wps: List<Waypoint>) {
        val url = ShareLinkBuilder().buildShareUrl(wps)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        ctx.startActivity(Intent.createChooser(send, ctx.getString(ResourceIds.share)))
    }

    companion object {
        /** The store of the items of [type] and the formats it writes. */
        fun storeFor(ctx: Context, type: Int): Pair<DatabaseProvider?, List<RouteFormat>> = when (type) {
            0 -> PlaceDatabase.get(ctx) to listOf(RouteFormat.GPX, RouteFormat.KML, RouteFormat.KMZ)
            2 -> TrackManager.get(ctx) to listOf(RouteFormat.KML)
            3 -> RouteDatabase.get(ctx) to listOf(RouteFormat.GPX, RouteFormat.KML, RouteFormat.KMZ)
            10 -> ShapeStore.get(ctx) to listOf(RouteFormat.GEOJSON, RouteFormat.KML)
            else -> null to emptyList()
        }
    }
}
