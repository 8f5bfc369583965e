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
import android.content.Context
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.ProjectionRegistry
import com.miberen.mapapp.TileLayerBase
import com.miberen.mapapp.TileSourceProvider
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
 * Adds a map from an MBTiles file or a Mapsforge map file (".map"): the file of the activity's
 * data (as the import hands it on) or one the user picks is copied into the app's maps folder,
 * its metadata (name, zoom levels, bounds) shown; "Add" stores it as a layer of the flavour's
 * class for the kind ([MBTilesTCInfo], "tc.mbtiles"; Mapsforge, "tc.mpsfrg") that the map then
 * shows.
 */
class AddMBTilesLayerFragment : Fragment() {

    private lateinit var tvInfo: TextView
    private lateinit var etName: EditText
    private lateinit var cbOverlay: CheckBox
    private lateinit var btAdd: View
    private var map: MapFile? = null

    /** An MBTiles file copied to [file]. */
    private class MapFile(val file: File, val name: String, val format: String, val minZoom: Int, val maxZoom: Int, val bounds: BoundingBox?) {
        val isMapsforge get() = file.name.endsWith(".map")
    }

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
                    val name = (uri.lastPathSegment ?: "map").substringAfterLast('/')
                    val file = File(dir, name.substringBeforeLast('.') + if (name.endsWith(".map")) ".map" else ".mbtiles")
                    ctx.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                    if (file.name.endsWith(".map")) readMapsforge(ctx, file) else readMetadata(file)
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

    /** The header of a Mapsforge map file, read by the flavour's Mapsforge layer ([TileSourceProvider]). */
    private fun readMapsforge(ctx: Context, file: File): MapFile {
        val source = (layerOf(ctx, true) as TileSourceProvider).createSource(ctx, file, ProjectionRegistry.getInstance())
        if (!source.getStatus().ok) throw IllegalArgumentException(source.getStatus().message)
        return MapFile(file, source.getTitle() ?: file.nameWithoutExtension, "png", 0, source.getMaxZoom(), source.getBounds())
    }

    private fun layerOf(ctx: Context, mapsforge: Boolean): TiledMapLayer {
        val specifics = AppContext.getMapAppSpecifics(ctx)
        return specifics.instantiateLayer(specifics.getTileCacheInfoClass(if (mapsforge) "tc.mpsfrg" else "tc.mbtiles")!!)
    }

    private fun addLayer() {
        val m = map ?: return
        val name = etName.text.toString().trim().ifEmpty { m.name }
        val cfg = if (m.isMapsforge) TileLayerBase.MapFileInitConfig(m.file, null, name, m.file.nameWithoutExtension, 0, 0, cbOverlay.isChecked)
            else TiledMapLayer.InitConfig(m.file.path, name, null, "." + m.format, m.minZoom, m.maxZoom, 256, false, cbOverlay.isChecked)
        val row = LayerManager.getInstance(requireContext()).addUserLayer(layerOf(requireContext(), m.isMapsforge), cfg)
        if (row == null) {
            Toast.makeText(requireContext(), R.string.mbtiles_not_added, Toast.LENGTH_SHORT).show()
            return
        }
        BaseMapActivity.notifyLayerAdded(BaseMapActivity.LayerInfo(row.id, name, m.bounds))
        activity?.finish()
    }
}
