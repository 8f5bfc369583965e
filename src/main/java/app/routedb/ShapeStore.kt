package app.routedb

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.provider.BaseColumns
import collection.DistinctList
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.GeocoderProvider
import com.miberen.mapapp.RouteFormats
import com.miberen.mapapp.RouteFormats.RouteFormat
import com.miberen.mapapp.ShapeItem
import app.detail.Exporter
import app.detail.GeoJsonReader
import app.detail.GeoJsonWriter
import app.detail.KmlWriter
import geo.BoundingBox
import feature.FeatureCollection
import R.AppLog
import java.io.File

/**
 * Shape database for saving arbitrary GeoJSON [FeatureCollection]s
 *
 * @property appContext The context will be the application context
 */
class ShapeStore private constructor(context: Context) : DatabaseProvider {

    private val appContext: Context = context.applicationContext

    /**
     * The database is opened writable once and kept open for the life of this store.
     */
    private val db: SQLiteDatabase = ShapeDbHelper(appContext).writableDatabase

    override fun getDatabase() = db

    /**
     * The constructor is private, so instances come only through this companion, which is given
     * the constructor reference.
     */
    companion object : GeocoderProvider<ShapeStore>(::ShapeStore) {

        /**
         * Leaves out geojson, so list queries never load the shape text. Only
         * loadFeatureCollection reads that column.
         */
        private val COLUMNS = arrayOf(
            BaseColumns._ID, "name", "desc", "time", "cLat", "cLon", "bbox", "parentId",
            "itemType", "global_id"
        )

        private val COLUMNS_WITH_GEOJSON = arrayOf(
            BaseColumns._ID, "name", "desc", "time", "cLat", "cLon", "bbox", "geojson",
            "parentId", "itemType", "global_id"
        )
    }

    /**
     * The shape store database handler
     */
    private class ShapeDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "shape.db", null, 1) {

        companion object {


        }

        /**
         * The defaults matter because insertShape never sets parentId, itemType or global_id. A
         * new shape gets parentId -1, itemType 0 (not a folder) and global_id -1.
         */
        override fun onCreate(db: SQLiteDatabase) {
            /**
            _id -> The map places unique id.
            name -> The name of the map place. Can be modified, if the user renames the entry.
            desc -> User description of this map place. Can be empty
            time -> The timestamp of the latest modification (time milliseconds)
            cLat -> Center latitude value of the bounds of the shape. NOT the center of mass of the shape.
            cLon -> Center longitude value of the bounds of the shape. NOT the center of mass of the shape.
            bbox -> The bounding box of the shape (see [BoundingBox.toBboxString]).
            geojson -> The shape GeoJson representation.
             */
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS shapes (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "name TEXT, " +
                        "desc TEXT," +
                        "time INTEGER," +
                        "cLat DOUBLE NOT NULL, " +
                        "cLon DOUBLE NOT NULL," +
                        "bbox TEXT NOT NULL, " +
                        "geojson NOT NULL," +
                        "parentId INTEGER DEFAULT -1," +
                        "itemType INTEGER DEFAULT 0," +
                        "global_id INTEGER DEFAULT -1" +
                        ");"
            )
        }

        override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        }
    }

    /**
     * Items count as equal when their ids match, whatever their other fields. This lets toDelete
     * recognise an item that was passed directly and also found as a folder child.
     */
    private class ItemIdComparator : DistinctList.EqualityChecker<ShapeItem> {
        override fun areEqual(o0: ShapeItem, o1: ShapeItem): Boolean {
            return o0.id == o1.id
        }
    }

    /**
     * Deletes the given map items from database
     *
     * @param items The map items to delete
     */
    fun deleteItems(items: List<ShapeItem>?) {
        // A null or empty list returns before any transaction is opened.
        if (items.isNullOrEmpty()) {
            return
        }

        // Only direct children of a folder are gathered. A folder found among those children is
        // deleted as a row, but its own children are not looked up.
        val wptFolders = ArrayList<ShapeItem>()
        val toDelete = DistinctList(ItemIdComparator())
        for (item in items) {
            if (item.isFolder) {
                wptFolders.add(item)
                continue
            }
            toDelete.add(item)
        }
        if (wptFolders.size > 0) {
            for (wptFolder in wptFolders) {
                val collection = getChildItems(wptFolder.id)
                if (!collection.isNullOrEmpty()) {
                    toDelete.addAll(collection)
                }
            }
        }

        val deletedIds = ArrayList<Long>()
        // All deletes run in one transaction, so an exception rolls back every row of this call.
        db.beginTransaction()
        try {
            // delete all the items in the list of all items to delete
            for (mapPlace in toDelete) {
                db.delete("shapes", "_id=?", arrayOf(mapPlace.id.toString()))
                deletedIds.add(mapPlace.id)
            }

            // Folder rows are removed after their contents.
            for (wptFolder in wptFolders) {
                db.delete("shapes", "_id=?", arrayOf(wptFolder.id.toString()))
                deletedIds.add(wptFolder.id)
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Delete the shapes for the given database IDs.
     *
     * @param wpIds The database IDs of the shapes to delete.
     */
    fun deleteByIds(wpIds: LongArray) {
        // Ids with no matching row are dropped by getItemsByIds and ignored here.
        deleteItems(getItemsByIds(wpIds))
    }

    /**
     * Export the shape
     *
     * @param ctx The context
     * @param format The [RouteFormat]
     * @param toDir The directory to save the shape
     * @param routeName Optional name of the exported file
     * @param itemIDs The IDs of the items to export, only the first one is exported
     * @return The exported file or null on failure
     */
    override fun export(
        ctx: Context, format: RouteFormat, toDir: File, routeName: String?, itemIDs: LongArray
    ): File? {
        // Only the first id is exported. An empty array or an unknown id gives null.
        val id = itemIDs.firstOrNull() ?: return null

        val route = findById(id) ?: return null

        // Without routeName the base name is built from the row id, e.g. id 12 gives "Shape_12".
        val filename = if (routeName != null) {
            RouteFormats.fileName(routeName, format)
        } else {
            RouteFormats.fileName("Shape_${route.id}", format)
        }

        val targetFile = File(toDir, filename)

        val fc = loadFeatureCollection(ctx, id)

        if (fc != null) {
            // Only KML gets its own writer. Every other format is written as GeoJSON.
            val exporter: Exporter = when (format) {
                RouteFormat.KML -> KmlWriter()
                else -> GeoJsonWriter()
            }

            return exporter.export(ctx, targetFile, fc)
        }

        return null
    }

    /**
     * Returns null when no row has this id. The parsed collection is tagged with the item from
     * findById.
     */
    fun loadFeatureCollection(ctx: Context, id: Long): FeatureCollection? {
        val routeItem = findById(id)

        db.query(
            "shapes",
            arrayOf(BaseColumns._ID, "geojson"),
            "_id=?",
            arrayOf(id.toString()),
            null,
            null,
            null,
            null
        )?.use { c ->

            return if (c.moveToFirst()) {
                val geoJson = c.getString(c.getColumnIndexOrThrow("geojson"))

                val fcReader = GeoJsonReader(ctx)

                val fc = fcReader.parseString(ctx, geoJson)
                fc.setItem(routeItem)

                fc
            } else null
        } ?: return null
    }

    /**
     * Query the database
     *
     * @param whereClause The WHERE clause
     * @param whereArgs The WHERE args
     * @param orderBy The ORDER BY clause. Default is to order by _id DESC
     * @param limit The optional LIMIT
     * @return The query results, might be empty
     */
    fun queryItems(
        whereClause: String?,
        whereArgs: Array<out String?>?,
        orderBy: String? = null,
        limit: String? = null
    ): ArrayList<ShapeItem> {
        val result = ArrayList<ShapeItem>()

        // With no orderBy, the highest ids come first.
        val orderByFinal = if (orderBy == null) "${BaseColumns._ID} DESC" else orderBy

        // A failing query is logged and gives an empty list instead of throwing.
        val c = try {
            db.query("shapes", COLUMNS, whereClause, whereArgs, null, null, orderByFinal, limit)
        } catch (e: Exception) {
            AppLog.logError(e)
            return result
        } ?: return result

        // An error while reading rows is logged, and the rows read before it are still returned.
        try {
            c.use { cr ->
                while (cr.moveToNext()) {
                    val id = cr.getLong(cr.getColumnIndexOrThrow(BaseColumns._ID))
                    val name = cr.getString(cr.getColumnIndexOrThrow("name"))
                    val desc = cr.getString(cr.getColumnIndexOrThrow("desc"))
                    val ts = cr.getLong(cr.getColumnIndexOrThrow("time"))
                    val center = Location("")
                    center.latitude = cr.getDouble(cr.getColumnIndexOrThrow("cLat"))
                    center.longitude = cr.getDouble(cr.getColumnIndexOrThrow("cLon"))
                    val type = cr.getInt(cr.getColumnIndexOrThrow("itemType"))
                    val parentId = cr.getLong(cr.getColumnIndexOrThrow("parentId"))
                    val globalId = cr.getLong(cr.getColumnIndexOrThrow("global_id"))

                    // itemType 1 marks a folder. Any other value, including the default 0, is a
                    // plain shape.
                    val isDir = type == 1

                    val item = ShapeItem(id, name, ts, desc, isDir)
                    item.setLocation(center)
                    item.setParentId(parentId)
                    item.setGlobalId(globalId)

                    result.add(item)
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return result
    }

    /**
     * Retrieve the items within the passed dat base IDs
     *
     * @param ids The database IDs
     * @return The list of matching items, might be empty.
     */
    fun getItemsByIds(ids: LongArray): List<ShapeItem> {
        val list = ArrayList<ShapeItem>()
        // Ids with no row are skipped, so the list can be shorter than ids. It keeps the order of
        // ids.
        db.beginTransaction()
        try {
            for (id in ids) {
                val mapPlace = findById(id)
                if (mapPlace != null) {
                    list.add(mapPlace)
                }
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return list
    }


    /**
     * Query the database for the given [id]
     *
     * @param id The database ID of the entry ot find
     * @return [ShapeItem] or null on failure
     */
    private fun findById(id: Long): ShapeItem? {
        // Errors inside queryItems come back as null here.
        return queryItems("_id =?", arrayOf(id.toString())).firstOrNull()
    }

    /**
     * Top-level rows hold parentId -1, so passing -1 lists them.
     */
    fun getChildItems(parentId: Long): ArrayList<ShapeItem> {
        return queryItems("parentId =?", arrayOf(parentId.toString()))
    }

    /**
     * Save the shape to the database
     *
     * @param routeJson The content as a GeoJSON string
     * @param boundingBox The bounding box of the geometries
     * @param name The name of the shape
     * @param desc An optional descriptions
     */
    private fun insertShape(routeJson: String, boundingBox: BoundingBox, name: String, desc: String?): Long {
        val cv = ContentValues()
        cv.put("name", name)
        // Without desc the column stays NULL.
        if (desc != null) {
            cv.put("desc", desc)
        }
        cv.put("time", System.currentTimeMillis())

        // Uses the centre of the box, so for curved or uneven shapes it can lie off the geometry.
        val center = boundingBox.center()
        cv.put("cLat", center.latitude)
        cv.put("cLon", center.longitude)

        cv.put("bbox", boundingBox.toBboxString())
        cv.put("geojson", routeJson)

        // Returns the new row id, or -1 if the insert failed.
        return db.insert("shapes", "name", cv)
    }

    fun saveFeatureCollection(featureCollection: FeatureCollection, name: String, desc: String? = null): Long {
        return insertShape(featureCollection.toJson().toString(), featureCollection.boundingBox(), name, desc)
    }

    /**
     * Replaces the shape text of [id] with [featureCollection], e.g. after its style was edited.
     */
    fun updateFeatureCollection(id: Long, featureCollection: FeatureCollection) {
        val cv = ContentValues()
        cv.put("geojson", featureCollection.toJson().toString())
        cv.put("time", System.currentTimeMillis())
        db.update("shapes", cv, "_id=?", arrayOf(id.toString()))
    }

    /**
     * Also refreshes the timestamp. An unknown id updates no row.
     */
    fun updateItem(id: Long, name: String, desc: String) {
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("desc", desc)
        cv.put("time", System.currentTimeMillis())
        db.update("shapes", cv, "_id=?", arrayOf(id.toString()))
    }
}
