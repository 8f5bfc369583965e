package com.miberen.mapapp

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.routedb.TrackManager

/**
 * Edits name, description and activity of the track "trackId".
 */
class EditTrackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_track_activity)
        val id = intent.getLongExtra("trackId", -1L)
        val tm = TrackManager.get(this)
        val info = tm.getTrackInfo(id) ?: return finish()
        val name = findViewById<EditText>(R.id.et_name)
        val desc = findViewById<EditText>(R.id.et_desc)
        val activity = findViewById<EditText>(R.id.et_activity)
        if (savedInstanceState == null) {
            name.setText(info.name)
            desc.setText(info.description)
            activity.setText(info.activity)
        }
        findViewById<Button>(R.id.bt_save).setOnClickListener {
            tm.updateTrack(id, name.text.toString(), desc.text.toString(), activity.text.toString())
            finish()
        }
    }
}
