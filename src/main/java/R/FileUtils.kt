/*
 * FileUtils gathers file-system and content-URI helpers for the app. The URI helpers query the
 * ContentResolver for a display name, a size or the `_data` column, and fall back to parts of the
 * URI path when a query yields nothing. The copy helpers move bytes between streams, channels and
 * files. saveFile copies straight into the public Downloads folder before API 29, and otherwise
 * goes through a pending MediaStore entry. walkFiles drives any FileVisitor depth-first, and
 * deleteWithProgress uses it through FileCounter to get a total before deleting. The object-wide
 * deletedCount is reset at the start of each deleteWithProgress call and is advanced by
 * deleteContentsWithProgress.
 */
package R

import R.AppLog.logErrorTagged
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileUtils {

    /**
     * These are the characters that sanitizeFileName strips and hasNoInvalidChars checks for,
     * including both path separators and the NUL character.
     */
    private val INVALID_CHARS = charArrayOf('/', '\n', '\r', '\t', Char(0), '`', '?', '*', '\\', '<', '>', '|', '\"', ':')
    private val directoryFilter = FileFilter { file -> isDirectoryFile(file) }
    /**
     * Anything that is not a directory passes this filter, so it is the negation of
     * directoryFilter rather than a File.isFile test.
     */
    private val nonDirectoryFilter = FileFilter { file -> isRegularFile(file) }
    /**
     * Keeps only the text after the last '/' inside the decoded last segment, because document ids
     * can contain slashes; for example "primary:Download/a.txt" gives "a.txt". A blank result
     * becomes null.
     */
    private fun getLastPathSegmentName(uri: Uri): String? {
        if (uri.lastPathSegment.isNullOrBlank()) return null
        var lps = uri.lastPathSegment ?: return null
        val ix = lps.lastIndexOf('/')
        if (ix != -1) lps = lps.substring(ix + 1)
        return if (lps.isBlank()) null else lps
    }

    private fun isDownloadsDocument(uri: Uri?) =
        "com.android.providers.downloads.documents" == uri?.authority

    private fun isExternalStorageDocument(uri: Uri?) =
        "com.android.externalstorage.documents" == uri?.authority

    private fun isMediaDocument(uri: Uri?) =
        "com.android.providers.media.documents" == uri?.authority

    private fun hasNoInvalidChars(name: String) = INVALID_CHARS.none { name.contains(it) }

    /**
     * The entry name is the file name, prefixed with "folder/" when folder is given; folder "logs"
     * and a.txt give "logs/a.txt". Only the input stream is closed here, so the caller still owns
     * zOut and must finish it.
     */
    fun addToZip(zOut: ZipOutputStream, file: File, folder: String? = null, level: Int = 8) {

        FileInputStream(file).use { fIn ->
            zOut.apply {
                putNextEntry(ZipEntry(if (folder == null) file.name else "$folder/${file.name}"))
                fIn.copyTo(this)
                closeEntry()
            }
        }
    }


    /**
     * walkFiles calls visit only for non-directories, so this counts regular files and never
     * directories.
     */
    private class FileCounter : FileVisitor.BaseFileVisitor() {
        private var count = 0
        fun getCount() = count
        override fun visit(t: File) {
            count++
        }
    }

    /**
     * Progress counter shared by every deleteWithProgress run, because it lives on the singleton
     * object.
     */
    private var deletedCount = 0
    /**
     * Cancellation is checked only when a directory is entered. After a cancel, the remaining
     * files of the current directory are still deleted, deeper directories are left alone, and the
     * parent's delete fails because it is not empty.
     */
    private fun deleteContentsWithProgress(file: File, listener: DeleteListener, total: Int) {
        if (listener.isCancelled) return
        file.listFiles()?.forEach { child ->
            if (child.isDirectory) {
                deleteContentsWithProgress(child, listener, total)
            } else {
                child.delete()
                // Progress counts against the total from countFiles; for three files the calls are
                // (1,3), (2,3) and (3,3).
                deletedCount++
                listener.onProgress(deletedCount, total)
            }
        }
        file.delete()
    }

    /**
     * Returns 0 for null or a non-directory; otherwise it walks the whole tree with a fresh
     * FileCounter.
     */
    private fun countFiles(file: File?): Int {
        return if (file?.isDirectory != true) 0
        else FileCounter().also { counter ->
            walkFiles(file, counter)
        }.getCount()
    }

    /**
     * Returns the filename extension for a [file].
     */
    fun getFileExtension(file: File): String? =
        getExtensionFromName(file.name)

    /**
     * Returns the extension for a [fileName], or `null` if it can't be found.
     */
    fun getExtensionFromName(fileName: String?): String? {
        if (fileName == null) return null
        // Works on the last dot only: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and
        // "README" gives null.
        val ix = fileName.lastIndexOf('.')
        if (ix == -1) return null
        // A trailing dot, as in "name.", yields an empty extension rather than null.
        if (ix == fileName.length - 1) return ""
        return fileName.substring(ix + 1)
    }

    fun uriToFile(uri: Uri?): File? {
        if (uri == null) return null
        // A URI with no path throws here instead of returning null.
        val path = uri.path!!
        val ind = path.indexOf("/raw:")
        // Skips the five characters of "/raw:", so "/document/raw:/storage/x.pdf" becomes
        // "/storage/x.pdf". A path without the marker is used as it is.
        val resPath = if (ind != -1) path.substring(ind + 5) else path
        val file = File(resPath)
        return if (file.exists()) file else null
    }

    data class FileInfo(val name: String, val size: Long)

    /**
     * Reads only the first row, and both columns must exist. Any exception from the query or the
     * column lookup is logged and gives null.
     */
    fun getFileInfo(ctx: Context, uri: Uri): FileInfo? = try {
        ctx.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {

                // note it's called "Display Name".  This is provider-specific, and might not necessarily be the file name.
                try {
                    FileInfo(
                        cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)),
                    )
                } catch (ex: Exception) {
                    logErrorTagged(ex); null
                }
            } else null
        }

    } catch (ex: Exception) {
        logErrorTagged(ex)
        null
    }

    /**
     * Unlike getFileInfo, exceptions thrown by the query itself propagate here; only a failed
     * column lookup is caught.
     */
    fun getDisplayName(ctx: Context, uri: Uri): String? {
        val displayName = ctx.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // note it's called "Display Name".  This is
                // provider-specific, and might not necessarily be the file name.
                try {
                    val columnIndex: Int =
                        cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                    cursor.getString(columnIndex)
                } catch (ex: Exception) {
                    logErrorTagged(ex)
                    null
                }
            } else null
        }
        // A null or blank display name falls back to the last path segment of the URI.
        return if (displayName.isNullOrBlank()) getLastPathSegmentName(uri) else displayName
    }

    /**
     * Splits on either separator, so "a\\b/c.txt" gives "c.txt". A trailing separator gives an
     * empty name.
     */
    fun getNameFromPath(fileName: String) = fileName.split("/", "\\").last()


    fun listFilesOnly(startDir: File): Array<File> {
        return startDir.listFiles(nonDirectoryFilter) ?: emptyArray()
    }

    private fun isDirectoryFile(file: File): Boolean = file.isDirectory

    private fun isRegularFile(file: File) = !isDirectoryFile(file)

    /**
     * Picks a strategy from the URI authority or scheme. The result is null for unknown providers,
     * non-primary volumes and unmatched media types.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        // DocumentProvider
        return if (DocumentsContract.isDocumentUri(context, uri)) {
            when {
                isExternalStorageDocument(uri) -> {
                    val docId = DocumentsContract.getDocumentId(uri)
                    // Document ids take the form "type:rest", for example "primary:DCIM/x.jpg".
                    // split[1] needs that colon to be present.
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    val type = split[0]
                    // Only the primary volume is mapped, to the external storage root plus the
                    // relative part.
                    if ("primary".equals(type, ignoreCase = true)) {
                        "${Environment.getExternalStorageDirectory()}/${split[1]}"
                    } else null
                }

                isDownloadsDocument(uri) -> {
                    val id = DocumentsContract.getDocumentId(uri)
                    // An id "raw:/storage/..." is the path itself; one that is no number
                    // ("msf:12") has no row in the downloads table.
                    if (id.startsWith("raw:")) return id.removePrefix("raw:")
                    // A numeric id becomes a row id under the public downloads URI, and that row's
                    // `_data` column is read.
                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        id.toLongOrNull() ?: return null
                    )
                    getDataColumn(context, contentUri, null, null)
                }

                isMediaDocument(uri) -> {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    val type = split[0]
                    val contentUri = when (type) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> null
                    }
                    // split[1] is the MediaStore row id, matched through the `_id=?` selection.
                    contentUri?.let { getDataColumn(context, it, "_id=?", arrayOf(split[1])) }
                }

                else -> null
            }
        } else when {
            // For non-document URIs, content URIs are queried for `_data` directly and file URIs
            // return their path. A URI with no scheme throws at the `!!`.
            ContentResolver.SCHEME_CONTENT.equals(uri.scheme!!, ignoreCase = true) ->
                getDataColumn(context, uri, null, null)

            ContentResolver.SCHEME_FILE.equals(uri.scheme!!, ignoreCase = true) -> uri.path
            else -> null
        }
    }


    /**
     * Returns `_data` from the first row only. The result is null when the query returns no
     * cursor, has no rows, or lacks the column.
     */
    private fun getDataColumn(
        context: Context, uri: Uri, selection: String?,
        selectionArgs: Array<String>?,
    ): String? {
        val column = MediaStore.Files.FileColumns.DATA
        val projection = arrayOf(column)
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            ?: return null
        cursor.use {
            if (it.moveToFirst()) {
                return try {
                    val columnIndex: Int = it.getColumnIndexOrThrow(column)
                    it.getString(columnIndex)
                } catch (ex: Exception) {
                    logErrorTagged(ex)
                    null
                }
            }
        }
        return null
    }

    /**
     * Removes every occurrence of each invalid character, so "a/b?.txt" becomes "ab.txt". Names
     * that are already valid are returned unchanged.
     */
    fun sanitizeFileName(fileName: String): String =
        if (hasNoInvalidChars(fileName)) fileName else {
            var r = fileName
            INVALID_CHARS.forEach { char ->
                r = r.replace(char.toString(), "")
            }
            r
        }

    /**
     * canWrite alone is not relied on: a temporary file is actually created in dir and then
     * deleted, and any IOException means not writable.
     */
    fun isWritable(dir: File): Boolean =
        if (!dir.canWrite()) false
        else try {
            val f = File.createTempFile(".writetest", null, dir)
            if (f.exists()) {
                f.delete()
            }
            true
        } catch (ex: IOException) {
            logErrorTagged(ex)
            false
        }

    fun walkFiles(file: File?, visitor: FileVisitor) {
        // Returns silently for null or non-directories. A null from listFiles, such as an
        // unreadable directory, is skipped the same way.
        if (file?.isDirectory != true) return
        val files = file.listFiles() ?: return
        for (currentFile in files) {
            // Cancellation is checked before each entry, so a visitor can stop the walk partway
            // through a directory.
            if (visitor.isCancelled) break
            if (currentFile.isDirectory && !visitor.isCancelled) {
                walkFiles(currentFile, visitor)
            } else {
                visitor.visit(currentFile)
            }
        }
    }

    /**
     * Always adds one whole block, even for exact multiples: size 8192 with block 4096 gives
     * 12288, and size 0 gives 4096.
     */
    fun roundUpToBlock(size: Long, blockSize: Long) = ((size / blockSize).toInt() + 1) * blockSize

    /**
     * Copy a stream to a file on disk.
     */
    fun copyStreamToFile(inStream: InputStream, destFile: File) {

        // Closes inStream too, so the caller must not use it afterwards.
        inStream.use { i ->
            FileOutputStream(destFile).use { o ->
                i.copyTo(o)
            }
        }
    }

    /**
     * Copy the src to the dest.
     */
    fun copyFile(src: File, dest: File) = transferChannels(src.inputStream(), dest.outputStream())

    /**
     * Transfer data from the input channel to the output channel
     */
    fun transferChannels(src: FileInputStream, dest: FileOutputStream) {
        // Both streams are closed when the transfer returns or throws.
        src.use { input ->
            dest.use { output ->
                input.channel.transferTo(0, input.channel.size(), output.channel)
            }
        }
    }

    /**
     * Copies the source into the destination directory that will be the resulting object's parent.
     */
    fun copyFileInto(src: File, destDir: File): File {
        // The destination keeps the source's name; an existing file with that name is truncated
        // and overwritten by copyFile.
        require(destDir.isDirectory && destDir.exists()) { "destDir must be a directory and exist" }
        val dest = File(destDir, src.name)
        copyFile(src, dest)
        return dest
    }

    /**
     * Below API 29 this returns the absolute Downloads path and ignores fPath. From API 29 on it
     * returns a relative path such as "Download/MyApp" for fPath "MyApp".
     */
    fun saveFile(ctx: Context, file: File, fPath: String) =
        if (Build.VERSION.SDK_INT < 29) {
            copyToLegacyDownloads(file) // Return absolute path in case of legacy
        } else
            copyToMediaStore(ctx, file, fPath)

    private fun copyToLegacyDownloads(file: File): String {
        val downloadFolder =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        copyFileInto(file, downloadFolder)
        return downloadFolder.absolutePath // Return absolute path
    }

    /**
     * Creates a media entry then copies the file into the resulting file descriptor
     *
     * @return relative path of resulting file
     */
    private fun copyToMediaStore(ctx: Context, file: File, downloadFolder: String): String {
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val relativePath = Environment.DIRECTORY_DOWNLOADS + "/$downloadFolder"
        // IS_PENDING 1 hides the new entry from other apps until the bytes are written, and
        // setting it to 0 afterwards publishes it.
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val ctr = ctx.contentResolver
        val uri = ctr.insert(collection, values)
        uri?.let {
            ctr.openFileDescriptor(uri, "w").use {
                // The whole source file is read into memory before it is written.
                ParcelFileDescriptor.AutoCloseOutputStream(it).write(file.readBytes())
            }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            ctr.update(uri, values, null, null)

        }

        // The relative path is returned even when insert yields no URI and nothing was written.
        return relativePath
    }

    /**
     * The last path segment is treated as a file name, so only its parents are created.
     * "a/b/c.jpg" creates root/a and root/a/b and returns the number of directories that were new.
     */
    fun createDirectories(root: File, fPath: String, createNoMedia: Boolean): Int {
        var directoriesCreated = 0
        // Trailing empty segments are dropped, so "a/b/" yields ["a","b"] and only "a" is created.
        val path = fPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }
        val currSegments = StringBuilder()
        try {
            for (i in 0 until path.size - 1) {
                currSegments.append(path[i])
                val newDir = File(root, currSegments.toString())
                if (!newDir.exists()) {
                    // mkdir rather than mkdirs is enough, because segments are created from the
                    // outermost inward.
                    if (newDir.mkdir()) {
                        directoriesCreated += 1

                        // .nomedia is added only to directories that this call itself created.
                        if (createNoMedia) {
                            try {
                                val noMeidaFile = File(newDir, ".nomedia")
                                if (!noMeidaFile.exists()) {
                                    noMeidaFile.createNewFile()
                                }
                            } catch (ex: IOException) {
                                logErrorTagged(ex)
                            }
                        }
                    }
                }
                currSegments.append("/")
            }
        } catch (ex: Exception) {
            // Any other failure stops the loop, and the count reached so far is returned.
            logErrorTagged(ex)
        }
        return directoriesCreated
    }


    /** Deletes a directory recursively.
     * @param file - root folder to delete.
     */
    fun deleteRecursive(file: File?) {
        // A plain file passed in is ignored, not deleted. Children go first because File.delete
        // removes only empty directories.
        if (file == null || !file.isDirectory) return
        val files = file.listFiles() ?: return
        files.forEach { child ->
            if (child.isDirectory) {
                deleteRecursive(child)
            } else {
                child.delete()
            }
        }
        file.delete()
    }
    /**
     * Delete directory recursively with progress callback.
     */
    fun deleteWithProgress(file: File?, listener: DeleteListener?) {
        // Without a listener this falls back to deleteRecursive, with no progress or cancellation.
        if (file == null || !file.isDirectory) return
        if (listener == null) {
            deleteRecursive(file)
            return
        }
        // Counting first gives onProgress a fixed total before any deletion starts.
        val totalFiles = countFiles(file)
        deletedCount = 0 // reset
        deleteContentsWithProgress(file, listener, totalFiles)
    }


    /**
     * Reports the amount of storage available on the file system the given
     * file resides on, in bytes.
     */
    fun getAvailableSpace(file: File?): Long {
        return if (file == null) {
            0
        } else getAvailableSpaceAt(file.getAbsolutePath())

    }

    private fun getAvailableSpaceAt(dirPath: String): Long {
        // StatFs.availableBytes counts the space available to the app, which can be less than the
        // free space.
        return StatFs(dirPath).availableBytes
    }

    /**
     * Returns the block size of the device's file system, in bytes.
     */
    fun getBlockSize(file: File?): Long {
        // A null file throws IllegalArgumentException before the try, so it is not caught by the
        // fallback below.
        requireNotNull(file) { "Cache root must not be null" }
        return try {
            val blockSizeLong = StatFs(file.absolutePath).blockSizeLong
            blockSizeLong.toInt().toLong()
        } catch (ex: IllegalArgumentException) {
            // When StatFs rejects the path, a block size of 8192 is used instead.
            logErrorTagged(ex); 8192
        }
    }

    /**
     * Lists child directories of a directory.
     */
    fun listDirectories(startDir: File): Array<File> {
        return startDir.listFiles(directoryFilter) ?: emptyArray()
    }

    /**
     * Returns the [File] with root parent and file name, creating directories, if absent.
     */
    fun getOrCreateFile(fRoot: File, fName: String, createNoMedia: Boolean): File {
        // Only missing parent directories are created, through createDirectories; the file itself
        // is not created. fName may contain slashes.
        val imageFile = File(fRoot, fName)
        imageFile.parentFile?.let {
            if (!it.exists()) {
                createDirectories(fRoot, fName, createNoMedia)
            }
        }
        return imageFile
    }

    /**
     * A null cursor or a cursor with no rows falls back to the last component of the URI path.
     * Exceptions from the query propagate.
     */
    fun getFileName(ctx: Context, uri: Uri): String? {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                // moveToFirst() returns false if the cursor has 0 rows.
                if (cursor.moveToFirst()) {
                    // Note it's called "Display Name".  This is
                    // provider-specific, and might not necessarily be the file name.
                    val displayName: String? = cursor
                        .getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))

                    // A row with a null display name yields null, with no fallback to the path.
                    return displayName
                }
            }
        return uri.path?.let { getNameFromPath(it) }
    }

}
