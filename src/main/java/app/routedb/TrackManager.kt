package app.routedb

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import app.export.RouteWriter
import app.listeners.ChangeListenerSource
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteFormats
import com.miberen.mapapp.GeocoderProvider
import com.miberen.mapapp.RouteChangeListener
import geo.BoundingBox
import model.Activity2
import model.Track
import model.TrackPoint
import R.TrackUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The store of the recorded and imported tracks, the database tracks.db: the table "tracks" holds
 * one row per track (name, desc, activity, time, duration, length, segments) and "trackpoints" its
 * points by segment. Changes are told to the [RouteChangeListener]s as [RouteChangeListener.ChangeKind.TRACK].
 */
class TrackManager private constructor(ctx: Context) : ChangeListenerSource, DatabaseProvider {

    companion object : GeocoderProvider<TrackManager>(::TrackManager) {
        private val TRACK_COLUMNS = arrayOf("_id", "name", "activity", "desc", "time", "duration", "length", "segments", "flags")
    }

    private val helper = TrackDbHelper(ctx)

    private val listeners = CopyOnWriteArrayList<RouteChangeListener>()

    fun database(): SQLiteDatabase = helper.writableDatabase

    override fun getDatabase() = database()

    /** Writes the tracks [itemIDs] into [toDir] in [format]; null when none of them has points. */
    override fun export(ctx: Context, format: RouteFormats.RouteFormat, toDir: File, fileName: String?, itemIDs: LongArray): File? {
        val tracks = itemIDs.map { id -> getTrack(id).also { it.activity = getTrackInfo(id) } }.filterNot { it.isEmpty }.ifEmpty { return null }
        val exportName = ctx.getString(ResourceIds.export_file_name)
        val name = fileName?.let { RouteFormats.fileName(it, format) } ?: RouteFormats.createFileName(format, exportName, exportName, tracks.mapNotNull { it.activity })
        return RouteWriter.forFormat(ctx, format)?.export(ctx, File(toDir, name), tracks)
    }

    override fun addChangeListener(l: RouteChangeListener) {
        listeners.add(l)
    }

    override fun removeChangeListener(l: RouteChangeListener): Boolean = listeners.remove(l)

    private fun notifyChanged(vararg ids: Long) = listeners.forEach { it.onItemsChanged(RouteChangeListener.ChangeKind.TRACK, ids) }

    /**
     * Adds an empty track for recorded points (which carry times); returns its id.
     */
    fun createTrack(name: String, time: Long): Long {
        val cv = ContentValues().apply {
            put("name", name)
            put("time", time)
            put("flags", 1)
        }
        return database().insert("tracks", null, cv).also { notifyChanged(it) }
    }

    /**
     * Appends a fix to segment [segment] of the track.
     */
    fun addPoint(trackId: Long, segment: Int, loc: Location) {
        val cv = ContentValues().apply {
            put("track_id", trackId)
            put("seg", segment)
            put("lat", loc.latitude)
            put("lon", loc.longitude)
            if (loc.hasAltitude()) put("alt", loc.altitude)
            put("time", loc.time)
            if (loc.hasSpeed()) put("speed", loc.speed)
            if (loc.hasAccuracy()) put("acc", loc.accuracy)
        }
        database().insert("trackpoints", null, cv)
    }

    /**
     * Computes length, duration and segment count of the track from its points and stores them.
     */
    fun finishTrack(trackId: Long) {
        val track = getTrack(trackId)
        val points = TrackUtils.getTrackPoints(track)
        val cv = ContentValues().apply {
            put("length", TrackUtils.computeLength(track))
            put("duration", TrackUtils.getDuration(points))
            put("segments", track.segmentCount())
        }
        database().update("tracks", cv, "_id=?", arrayOf(trackId.toString()))
        notifyChanged(trackId)
    }

    /**
     * Keeps of the track only its points inside [box], then computes its length, duration and
     * segment count anew.
     */
    fun cropTrack(id: Long, box: BoundingBox) {
        database().delete("trackpoints", "track_id=? AND (lat>? OR lat<? OR lon>? OR lon<?)",
            arrayOf(id.toString(), box.north.toString(), box.south.toString(), box.east.toString(), box.west.toString()))
        finishTrack(id)
    }

    fun updateTrack(id: Long, name: String, description: String?, activity: String?) {
        val cv = ContentValues().apply {
            put("name", name)
            put("desc", description)
            put("activity", activity)
        }
        database().update("tracks", cv, "_id=?", arrayOf(id.toString()))
        notifyChanged(id)
    }

    /**
     * The tracks and folders matching [selection] (SQL on the table "tracks", with [args]).
     */
    fun query(selection: String, args: Array<String>): List<Activity2> =
        database().query("tracks", TRACK_COLUMNS + "itemType", selection, args, null, null, null).use { c ->
            val list = ArrayList<Activity2>()
            while (c.moveToNext()) list.add(readInfo(c, c.getInt(9) == 1))
            list
        }

    fun deleteTracks(ids: LongArray) {
        val db = database()
        ids.forEach {
            db.delete("trackpoints", "track_id=?", arrayOf(it.toString()))
            db.delete("tracks", "_id=?", arrayOf(it.toString()))
        }
        listeners.forEach { it.onItemsRemoved(RouteChangeListener.ChangeKind.TRACK, ids) }
    }

    /**
     * Makes one segment of the track's segments.
     */
    fun joinSegments(id: Long) {
        database().update("trackpoints", ContentValues().apply { put("seg", 0) }, "track_id=?", arrayOf(id.toString()))
        finishTrack(id)
    }

    /**
     * The info row of the track, null when there is none with this id.
     */
    fun getTrackInfo(id: Long): Activity2? =
        database().query("tracks", TRACK_COLUMNS, "_id=?", arrayOf(id.toString()), null, null, null).use { c ->
            if (c.moveToFirst()) readInfo(c) else null
        }

    private fun readInfo(c: Cursor, isFolder: Boolean = false) = Activity2(c.getString(1), c.getString(2), c.getString(3), c.getLong(0), isFolder).apply {
        time = c.getLong(4)
        duration = c.getLong(5)
        length = c.getDouble(6)
        segmentCount = c.getInt(7)
        flags = c.getInt(8)
    }

    /**
     * The points of the track, segment after segment.
     */
    fun getTrack(id: Long): Track {
        val track = Track()
        var segment: Track.TrackSegment? = null
        var segNo = -1
        database().query("trackpoints", arrayOf("seg", "lat", "lon", "alt", "time", "speed", "acc"), "track_id=?",
            arrayOf(id.toString()), null, null, "seg, _id").use { c ->
            while (c.moveToNext()) {
                if (segment == null || c.getInt(0) != segNo) {
                    segNo = c.getInt(0)
                    segment = Track.TrackSegment().also { track.addSegment(it) }
                }
                segment!!.addPoint(TrackPoint(c.getDouble(1), c.getDouble(2)).apply {
                    if (!c.isNull(3)) altitude = c.getDouble(3)
                    time = c.getLong(4)
                    if (!c.isNull(5)) speed = c.getFloat(5)
                    accuracy = c.getFloat(6)
                })
            }
        }
        return track
    }

    fun getTrackPoints(id: Long): List<TrackPoint> = TrackUtils.getTrackPoints(getTrack(id)) ?: emptyList()

    private class TrackDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "tracks.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, activity TEXT, desc TEXT," +
                    " time INTEGER, duration INTEGER DEFAULT -1, length DOUBLE DEFAULT 0, segments INTEGER DEFAULT 0," +
                    " flags INTEGER DEFAULT 0, parentId INTEGER DEFAULT -1, itemType INTEGER DEFAULT 0)")
            db.execSQL("CREATE TABLE trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER NOT NULL," +
                    " seg INTEGER DEFAULT 0, lat DOUBLE NOT NULL, lon DOUBLE NOT NULL, alt DOUBLE, time INTEGER, speed FLOAT, acc FLOAT)")
            db.execSQL("CREATE INDEX tp_track_ids ON trackpoints(track_id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
