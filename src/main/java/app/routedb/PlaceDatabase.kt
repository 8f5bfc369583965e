package app.routedb

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import app.export.RouteWriter
import app.listeners.ChangeListenerSource
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteFormats
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.RouteChangeListener.ChangeKind
import model.Waypoint
import java.io.File

/**
 * The waypoint store: table `waypoints` holds the waypoints and their folders (itemType 1; a
 * waypoint's parentId is its folder, -1 at the top level), table `photos` the photo files of a
 * waypoint. Listeners hear of changes on the main thread.
 */
class PlaceDatabase private constructor(private val appContext: Context) : ChangeListenerSource, DatabaseProvider {

    /** A photo file of a waypoint. */
    class Photo(val path: String)

    private val database = PlaceDbHelper(appContext).writableDatabase

    private val listeners = ArrayList<RouteChangeListener>()

    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        @Volatile
        private var instance: PlaceDatabase? = null

        /**
         * The store of the application of [ctx] (a new application, as tests make, gets a new one).
         */
        fun get(ctx: Context): PlaceDatabase {
            val app = ctx.applicationContext
            return instance?.takeIf { it.appContext === app } ?: synchronized(this) {
                instance?.takeIf { it.appContext === app } ?: PlaceDatabase(app).also {
                    instance?.database?.close()
                    instance = it
                }
            }
        }

        /** A new, unsaved folder named [name]. */
        @Suppress("UNUSED_PARAMETER")
        fun createFolder(ctx: Context, name: String) = Waypoint(name, 0.0, 0.0, System.currentTimeMillis(), isFolder = true)

        private val COLUMNS = arrayOf("_id", "name", "desc", "lat", "lon", "alt", "acc", "time", "icon", "zoom",
            "parentId", "itemType", "pinned", "flagged", "marked")
    }

    override fun getDatabase(): SQLiteDatabase = database

    override fun addChangeListener(l: RouteChangeListener) {
        synchronized(listeners) { listeners.add(l) }
    }

    override fun removeChangeListener(l: RouteChangeListener): Boolean = synchronized(listeners) { listeners.remove(l) }

    private fun notifyListeners(ids: LongArray, removed: Boolean) {
        val ls = synchronized(listeners) { ArrayList(listeners) }
        if (ls.isEmpty()) return
        mainHandler.post {
            ls.forEach { if (removed) it.onItemsRemoved(ChangeKind.WAYPOINT, ids) else it.onItemsChanged(ChangeKind.WAYPOINT, ids) }
        }
    }

    /**
     * The waypoints and folders matching [selection], folders first unless [sortOrder] is given.
     */
    fun query(selection: String?, selectionArgs: Array<out String?>?, sortOrder: String? = null): ArrayList<Waypoint> {
        val result = ArrayList<Waypoint>()
        database.query("waypoints", COLUMNS, selection, selectionArgs, null, null, sortOrder ?: "itemType DESC, name").use { c ->
            while (c.moveToNext()) result.add(read(c))
        }
        return result
    }

    private fun read(c: Cursor) = Waypoint(
        c.getString(1) ?: "", c.getDouble(3), c.getDouble(4), c.getLong(7), c.getLong(0), c.getInt(11) == 1
    ).apply {
        description = c.getString(2)
        if (!c.isNull(5)) altitude = c.getDouble(5)
        accuracy = c.getFloat(6)
        iconId = c.getInt(8)
        zoom = c.getInt(9)
        folderId = c.getLong(10)
        isPinned = c.getInt(12) == 1
        isFlagged = c.getInt(13) == 1
        isMarked = c.getInt(14) == 1
    }

    fun getWaypoint(id: Long): Waypoint? = query("_id=?", arrayOf(id.toString())).firstOrNull()

    /** The waypoints with the given ids, in the order of [ids]; unknown ids are skipped. */
    fun getWaypoints(ids: LongArray): ArrayList<Waypoint> {
        if (ids.isEmpty()) return ArrayList()
        val found = ids.toList().chunked(999).flatMap { chunk ->
            query("_id IN (${chunk.joinToString(",") { "?" }})", Array(chunk.size) { chunk[it].toString() })
        }.associateBy { it.id }
        return ids.toList().mapNotNullTo(ArrayList()) { found[it] }
    }

    private fun values(wp: Waypoint) = ContentValues().apply {
        put("name", wp.name)
        put("desc", wp.description)
        put("lat", wp.latitude)
        put("lon", wp.longitude)
        if (wp.hasAltitude()) put("alt", wp.altitude) else putNull("alt")
        put("acc", wp.accuracy)
        put("time", wp.time)
        put("icon", wp.iconId)
        put("zoom", wp.zoom)
        put("parentId", wp.folderId)
        put("itemType", if (wp.isFolder) 1 else 0)
        put("pinned", wp.isPinned)
        put("flagged", wp.isFlagged)
        put("marked", wp.isMarked)
    }

    /**
     * Stores [wp] as a new row; listeners are told when [notify].
     *
     * @return The id of the new row, -1 on failure.
     */
    fun addWaypoint(wp: Waypoint, notify: Boolean = true): Long {
        val id = database.insert("waypoints", null, values(wp))
        if (id != -1L && notify) notifyListeners(longArrayOf(id), false)
        return id
    }

    fun updateWaypoint(wp: Waypoint): Boolean {
        val changed = database.update("waypoints", values(wp), "_id=?", arrayOf(wp.id.toString())) > 0
        if (changed) notifyListeners(longArrayOf(wp.id), false)
        return changed
    }

    fun updateAll(wps: List<Waypoint>) {
        database.beginTransaction()
        try {
            wps.forEach { database.update("waypoints", values(it), "_id=?", arrayOf(it.id.toString())) }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        notifyListeners(LongArray(wps.size) { wps[it].id }, false)
    }

    /**
     * Deletes the waypoints and folders [ids] with their photos; the waypoints of a deleted folder
     * move to the top level.
     */
    fun deleteWaypoints(ids: LongArray) {
        if (ids.isEmpty()) return
        database.beginTransaction()
        try {
            for (chunk in ids.toList().chunked(999)) {
                val inIds = "(${chunk.joinToString(",") { "?" }})"
                val args = Array(chunk.size) { chunk[it].toString() }
                database.delete("waypoints", "_id IN $inIds", args)
                database.delete("photos", "wp_id IN $inIds", args)
                database.update("waypoints", ContentValues().apply { put("parentId", -1L) }, "parentId IN $inIds", args)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        notifyListeners(ids, true)
    }

    /** The number of stored waypoints, folders not counted. */
    fun getCount(): Long = android.database.DatabaseUtils.queryNumEntries(database, "waypoints", "itemType=0")

    /**
     * [name] followed by the lowest number from 1 on that no stored waypoint has as its name.
     */
    fun createUniqueName(name: String): String {
        val names = HashSet<String>()
        database.query("waypoints", arrayOf("name"), "name LIKE ?", arrayOf("$name%"), null, null, null).use { c ->
            while (c.moveToNext()) names.add(c.getString(0)?.lowercase() ?: "")
        }
        var i = 1
        while ("$name $i".lowercase() in names) i++
        return "$name $i"
    }

    /** Writes the waypoints [itemIDs] into [toDir] in [format], each with its first photo; null when none exists. */
    override fun export(ctx: Context, format: RouteFormats.RouteFormat, toDir: File, fileName: String?, itemIDs: LongArray): File? =
        exportWaypoints(ctx, format, toDir, fileName, getWaypoints(itemIDs))

    /** Writes [wps], stored or not, as [format] into [toDir]; null when there are none. */
    fun exportWaypoints(ctx: Context, format: RouteFormats.RouteFormat, toDir: File, fileName: String?, wps: List<Waypoint>): File? {
        if (wps.isEmpty()) return null
        wps.forEach { wp -> getPhotos(wp.id).firstOrNull()?.let { wp.putExtra("wp_photo_file", File(it.path)) } }
        val exportName = ctx.getString(ResourceIds.export_file_name)
        val name = fileName?.let { RouteFormats.fileName(it, format) } ?: RouteFormats.createFileName(format, exportName, exportName, wps)
        return RouteWriter.forFormat(ctx, format, true)?.export(ctx, File(toDir, name), wps)
    }

    fun getPhotos(id: Long): List<Photo> {
        val result = ArrayList<Photo>()
        database.query("photos", arrayOf("path"), "wp_id=?", arrayOf(id.toString()), null, null, "_id").use { c ->
            while (c.moveToNext()) result.add(Photo(c.getString(0)))
        }
        return result
    }

    private class PlaceDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "places.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT," +
                    " lat DOUBLE NOT NULL, lon DOUBLE NOT NULL, alt DOUBLE, acc FLOAT DEFAULT 0, time INTEGER," +
                    " icon INTEGER DEFAULT 0, zoom INTEGER DEFAULT -1, parentId INTEGER DEFAULT -1," +
                    " itemType INTEGER DEFAULT 0, pinned INTEGER DEFAULT 0, flagged INTEGER DEFAULT 0, marked INTEGER DEFAULT 0)")
            db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, wp_id INTEGER NOT NULL, path TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
