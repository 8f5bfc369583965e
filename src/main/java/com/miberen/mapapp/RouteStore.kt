package com.miberen.mapapp

import android.content.Context
import android.net.Uri
import app.export.ImportListener
import model.ListItem
import java.io.File

/**
 * The store of routes: export to and import from GPX, KML, KMZ and TCX files, and the route
 * folders.
 */
interface RouteStore : DatabaseProvider {

    /** Writes the routes [itemIDs] in [format] into [toDir]; null when nothing was written. */
    fun exportRoutes(ctx: Context, format: RouteFormats.RouteFormat, toDir: File, fileName: String?, itemIDs: LongArray): File?

    override fun export(ctx: Context, format: RouteFormats.RouteFormat, toDir: File, fileName: String?, itemIDs: LongArray) =
        exportRoutes(ctx, format, toDir, fileName, itemIDs)

    /** Imports the file at [uri] as new routes; their ids, or null when nothing was imported. */
    fun importRoute(
        ctx: Context, format: RouteFormats.RouteFormat?, uri: Uri, fileName: String?,
        listener: ImportListener?, importOptions: ImportOptions?
    ): LongArray?

    fun listFolders(): List<ListItem>
}
