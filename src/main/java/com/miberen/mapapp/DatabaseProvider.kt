package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.miberen.mapapp.RouteFormats.RouteFormat
import java.io.File

/**
 * A store of items in an SQLite database that can export them to files.
 */
interface DatabaseProvider {
    fun getDatabase(): SQLiteDatabase

    /**
     * Exports the items [itemIDs] in [format] into [toDir], named [fileName] or after the items.
     *
     * @return The written file, or null when nothing was exported.
     */
    fun export(ctx: Context, format: RouteFormat, toDir: File, fileName: String?, itemIDs: LongArray): File?
}
