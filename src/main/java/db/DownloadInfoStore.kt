package db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Parcel
import android.os.Parcelable
import app.routedb.LayerLookup
import app.routedb.LayerManager
import com.miberen.mapapp.GeocoderProvider
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox

/**
 * The maps cached for offline use (SQLite "downloads.db"): per download its kind ("bbox",
 * "track", "route" with the item's id), name, base layer, area, zoom levels and how many of its
 * tiles are on the device.
 */
class DownloadInfoStore private constructor(ctx: Context) : SQLiteOpenHelper(ctx, "downloads.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, mode TEXT, name TEXT, description TEXT," +
                " layer_id INTEGER, north REAL, east REAL, south REAL, west REAL, zooms TEXT, max_threads INTEGER," +
                " min_zoom INTEGER, ref_id INTEGER, tiles_done INTEGER DEFAULT 0, tiles_total INTEGER DEFAULT 0, time INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Stores a download of [area] on [layer] at [zoomLevels]; its id, -1 when it cannot be written. */
    fun addDownloadInfo(
        ctx: Context, mode: String, name: String?, description: String?, layer: TiledMapLayer, area: BoundingBox,
        zoomLevels: IntArray, maxThreads: Int, minZoomToStartWith: Int, refId: Long = -1
    ): Long = writableDatabase.insert("downloads", null, ContentValues().apply {
        put("mode", mode)
        put("name", name)
        put("description", description)
        put("layer_id", layer.id)
        put("north", area.north)
        put("east", area.east)
        put("south", area.south)
        put("west", area.west)
        put("zooms", zoomLevels.joinToString(","))
        put("max_threads", maxThreads)
        put("min_zoom", minZoomToStartWith)
        put("ref_id", refId)
        put("time", System.currentTimeMillis())
    })

    fun getDownloadInfo(id: Long): DownloadInfo? = query("_id=?", id.toString()).firstOrNull()

    /** All downloads, the newest first. */
    fun getDownloadInfos(): List<DownloadInfo> = query(null)

    /** The base layer of [info]; null when it is gone. */
    fun getTiledMapLayer(ctx: Context, info: DownloadInfo): TiledMapLayer? =
        LayerManager.getInstance(ctx).findLayer(ctx, LayerLookup.ById(info.layerId))

    fun updateProgress(id: Long, done: Int, total: Int) {
        writableDatabase.update("downloads", ContentValues().apply {
            put("tiles_done", done)
            put("tiles_total", total)
        }, "_id=?", arrayOf(id.toString()))
    }

    fun deleteDownloadInfo(id: Long) {
        writableDatabase.delete("downloads", "_id=?", arrayOf(id.toString()))
    }

    private fun query(selection: String?, vararg args: String): List<DownloadInfo> =
        readableDatabase.query("downloads", null, selection, if (selection == null) null else arrayOf(*args), null, null, "time DESC, _id DESC")
            .use { c -> generateSequence { if (c.moveToNext()) DownloadInfo(c) else null }.toList() }

    /**
     * One download; [mode] null counts as "bbox". Made by the screens that start a download and
     * handed to BulkDownloadProgressFragmentActivity as "toStart_blDlInfo".
     */
    class DownloadInfo(
        val mode: String?, val area: BoundingBox?, val layerId: Long, val zoomLevels: IntArray, val maxThreads: Int = 2,
        val minZoomToStartWith: Int = zoomLevels.minOrNull() ?: 0, val refId: Long = -1
    ) : Parcelable {
        var id = -1L
        var name: String? = null
        var tilesDone = 0
        var tilesTotal = 0

        internal constructor(c: Cursor) : this(
            c.getString(c.getColumnIndexOrThrow("mode")),
            BoundingBox(c.getDouble(c.getColumnIndexOrThrow("north")), c.getDouble(c.getColumnIndexOrThrow("east")),
                c.getDouble(c.getColumnIndexOrThrow("south")), c.getDouble(c.getColumnIndexOrThrow("west"))),
            c.getLong(c.getColumnIndexOrThrow("layer_id")),
            c.getString(c.getColumnIndexOrThrow("zooms")).split(',').mapNotNull { it.toIntOrNull() }.toIntArray(),
            c.getInt(c.getColumnIndexOrThrow("max_threads")), c.getInt(c.getColumnIndexOrThrow("min_zoom")),
            c.getLong(c.getColumnIndexOrThrow("ref_id"))
        ) {
            id = c.getLong(c.getColumnIndexOrThrow("_id"))
            name = c.getString(c.getColumnIndexOrThrow("name"))
            tilesDone = c.getInt(c.getColumnIndexOrThrow("tiles_done"))
            tilesTotal = c.getInt(c.getColumnIndexOrThrow("tiles_total"))
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(mode)
            dest.writeParcelable(area, flags)
            dest.writeLong(layerId)
            dest.writeIntArray(zoomLevels)
            dest.writeInt(maxThreads)
            dest.writeInt(minZoomToStartWith)
            dest.writeLong(refId)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<DownloadInfo> {
            override fun createFromParcel(p: Parcel) = DownloadInfo(
                p.readString(), p.readParcelable(BoundingBox::class.java.classLoader), p.readLong(), p.createIntArray()!!,
                p.readInt(), p.readInt(), p.readLong()
            )

            override fun newArray(size: Int) = arrayOfNulls<DownloadInfo>(size)
        }
    }

    companion object : GeocoderProvider<DownloadInfoStore>(::DownloadInfoStore)
}
