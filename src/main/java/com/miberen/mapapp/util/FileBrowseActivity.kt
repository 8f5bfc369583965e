package com.miberen.mapapp.util

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * The in-app file browser (action "de.miberen.tilemapview.util.PICK_FILE"): lists the folders and
 * the files with the extensions "de.miberen.tilemapview.util.FILEEXT_ARRAY" of the folder
 * "start.dir"; ".." goes up, a folder opens, a file is the result (its file URI as data).
 */
class FileBrowseActivity : AppCompatActivity() {

    private lateinit var list: ListView
    private var entries: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = ListView(this)
        setContentView(list)
        title = intent.getStringExtra("com.miberen.filebrowser.TITLETEXT") ?: intent.getStringExtra("de.miberen.tilemapview.util.HINTTEXT")
        @Suppress("DEPRECATION")
        show(File(intent.extras?.get("start.dir")?.toString() ?: filesDir.path))
        list.setOnItemClickListener { _, _, position, _ ->
            val f = entries[position]
            if (f.isDirectory) {
                show(f)
            } else {
                setResult(RESULT_OK, Intent().setData(Uri.fromFile(f)))
                finish()
            }
        }
    }

    private fun show(dir: File) {
        val exts = intent.getStringArrayExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY")
        val files = (dir.listFiles() ?: emptyArray())
            .filter { f -> f.isDirectory || exts == null || exts.any { f.name.endsWith(".$it", true) } }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        val parent = dir.parentFile
        entries = listOfNotNull(parent) + files
        val names = files.map { if (it.isDirectory) it.name + "/" else it.name }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, if (parent != null) listOf("..") + names else names)
    }
}
