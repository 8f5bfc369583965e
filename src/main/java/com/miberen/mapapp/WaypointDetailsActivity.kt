package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.routedb.PlaceDatabase
import R.DateUtils
import R.UnitFormatter
import R.setStringOrHide

/**
 * The details of the stored waypoint "wp.id": its icon, name, description, date, coordinates and
 * altitude; Edit opens the [EditWaypointActivity].
 */
class WaypointDetailsActivity : AppCompatActivity() {

    private val wpId get() = intent.getLongExtra("wp.id", -1L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.waypoint_details_activity)
        findViewById<TextView>(R.id.bt_edit).setOnClickListener {
            startActivity(Intent(this, EditWaypointActivity::class.java).putExtra("wpId", wpId))
        }
    }

    override fun onResume() {
        super.onResume()
        // Shown anew on every resume, so edits made meanwhile appear.
        val wp = PlaceDatabase.get(this).getWaypoint(wpId) ?: return finish()
        title = wp.name
        WaypointIconProvider(this).getIcon(wp.iconId)?.let { findViewById<ImageView>(R.id.photo).setImageResource(it.drawableRes) }
        findViewById<TextView>(R.id.title).text = wp.name
        findViewById<TextView>(R.id.note).setStringOrHide(wp.description)
        findViewById<TextView>(R.id.date).setStringOrHide(if (wp.time != -1L) DateUtils.formatDateTime(wp.time) else null)
        findViewById<TextView>(R.id.coords).text = CoordFormatFactory.fromDefaultPreferences(this).format(wp)
        findViewById<TextView>(R.id.altitude).setStringOrHide(
            if (wp.hasAltitude()) getString(R.string.elevation_asl) + ": " + UnitFormatter.formatAltitude(wp.altitude, null).format(this) else null
        )
    }
}
