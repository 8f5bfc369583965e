package com.miberen.mapapp.wizard

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.routedb.LayerManager
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.ModeChecker
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import R.AppLog
import java.io.File

/**
 * Adds a map from an MBTiles file: the file of the activity's data (as the import hands it on)
 * or one the user picks is copied into the app's maps folder, its metadata (name, zoom levels,
 * bounds, format) shown; "Add" stores it as a layer ([MBTilesTCInfo]) that the map then shows.
 */
class AddMBTilesLayerFragment : Fragment() {

    private lateinit var tvInfo: TextView
    private lateinit var etName: EditText
    private lateinit var cbOverlay: CheckBox
    private lateinit var btAdd: View
    private var map: MapFile? = null

    /** An MBTiles file copied to [file]. */
    private class MapFile(val file: File, val name: String, val format: String, val minZoom: Int, val maxZoom: Int, val bounds: BoundingBox?)

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { open(it) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.add_mbtiles_layer, container, false)
        tvInfo = v.findViewById(R.id.tvMapInfo)
        etName = v.findViewById(R.id.etMapName)
        cbOverlay = v.findViewById(R.id.cbMapOverlay)
        btAdd = v.findViewById(R.id.btAddMap)
        btAdd.isEnabled = false
        btAdd.setOnClickListener { addLayer() }
        v.findViewById<View>(R.id.btChooseMap).setOnClickListener { picker.launch(arrayOf("*/*")) }
        activity?.intent?.data?.let { open(it) }
        return v
    }

    /** Copies the file of [uri] and reads its metadata; an unreadable file is told in the info line. */
    private fun open(uri: Uri) {
        val ctx = requireContext().applicationContext
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val dir = File(ModeChecker.getCacheDirectory(ctx).parentFile, "maps").apply { mkdirs() }
                    val file = File(dir, (uri.lastPathSegment ?: "map").substringAfterLast('/').substringBeforeLast('.') + ".mbtiles")
                    ctx.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                    readMetadata(file)
                } catch (e: Exception) {
                    AppLog.logError(e)
                    e
                }
            }
            if (view == null) return@launch
            when (result) {
                is MapFile -> {
                    map = result
                    etName.setText(result.name)
                    tvInfo.text = getString(R.string.mbtiles_info, result.file.name, result.minZoom, result.maxZoom)
                    btAdd.isEnabled = true
                }
                else -> tvInfo.text = getString(R.string.mbtiles_unreadable, (result as Exception).localizedMessage)
            }
        }
    }

    private fun readMetadata(file: File): MapFile = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        val meta = HashMap<String, String>()
        db.rawQuery("SELECT name, value FROM metadata", null).use { c -> while (c.moveToNext()) meta[c.getString(0)] = c.getString(1) }
        val zooms = db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null).use { c ->
            c.moveToFirst()
            intArrayOf(c.getInt(0), c.getInt(1))
        }
        val b = meta["bounds"]?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 4 }
        MapFile(file, meta["name"] ?: file.nameWithoutExtension, meta["format"] ?: "png",
            meta["minzoom"]?.toIntOrNull() ?: zooms[0], meta["maxzoom"]?.toIntOrNull() ?: zooms[1],
            b?.let { BoundingBox(it[3], it[2], it[1], it[0]) })
    }

    private fun addLayer() {
        val m = map ?: return
        val name = etName.text.toString().trim().ifEmpty { m.name }
        val cfg = TiledMapLayer.InitConfig(m.file.path, name, null, "." + m.format, m.minZoom, m.maxZoom, 256, false, cbOverlay.isChecked)
        val row = LayerManager.getInstance(requireContext()).addUserLayer(MBTilesTCInfo(), cfg)
        if (row == null) {
            Toast.makeText(requireContext(), R.string.mbtiles_not_added, Toast.LENGTH_SHORT).show()
            return
        }
        BaseMapActivity.notifyLayerAdded(BaseMapActivity.LayerInfo(row.id, name, m.bounds))
        activity?.finish()
    }
}
