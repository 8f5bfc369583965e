package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.routedb.TrackManager
import com.miberen.mapapp.ui.ElevationProfileView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import R.DateUtils
import R.MeasureValue
import R.UnitFormatter
import R.setStringOrHide

/**
 * The details of the track "trackId": name, description, activity, start, length, duration and
 * its elevation profile; the menu edits the track ([EditTrackActivity]).
 */
class TrackDetailsFragmentActivity : AppCompatActivity() {

    private var trackId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.track_details_activity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        trackId = intent.getLongExtra("trackId", -1L)
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            val tm = TrackManager.get(this@TrackDetailsFragmentActivity)
            val (info, points) = withContext(Dispatchers.IO) { tm.getTrackInfo(trackId) to tm.getTrackPoints(trackId) }
            if (info == null) {
                finish()
                return@launch
            }
            val units = MeasureValue()
            title = info.name
            findViewById<TextView>(R.id.tv_name).text = info.name
            findViewById<TextView>(R.id.tv_desc).setStringOrHide(info.description)
            findViewById<TextView>(R.id.tv_activity).setStringOrHide(info.activity)
            findViewById<TextView>(R.id.tv_date).text = DateUtils.formatDateTime(info.time)
            findViewById<TextView>(R.id.tv_distance).text = UnitFormatter.formatDistance(info.length, units).format(this@TrackDetailsFragmentActivity)
            findViewById<TextView>(R.id.tv_duration).text =
                if (info.hasDuration()) UnitFormatter.formatElapsedText(info.duration) else getString(ResourceIds.unknownDuration)
            findViewById<ElevationProfileView>(R.id.elevation_profile).showPoints(points, null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, R.string.edit_track)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        1 -> {
            startActivity(Intent(this, EditTrackActivity::class.java).putExtra("trackId", trackId))
            true
        }
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
