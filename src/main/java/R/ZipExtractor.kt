package R

import R.AppLog.logErrorTagged
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

object ZipExtractor {

    fun extract(zipFilePath: File, destDir: File) {
        ZipFile(zipFilePath).use { zipFile: ZipFile ->
            val enumEntries = zipFile.entries().asSequence()
            for (entry: ZipEntry in enumEntries) {
                zipFile.getInputStream(entry).use { remoteFile: InputStream ->
                    // skip entries whose path would lead outside of destDir
                    if (!File(destDir, entry.name).canonicalPath.startsWith(destDir.canonicalPath + File.separator))
                        // Leaves only this lambda. The stream is still closed and the next entry
                        // follows.
                        return@use
                    if (!entry.isDirectory) {
                        // Parent folders are created, so a file may come before its directory entry.
                        File(destDir, entry.name).parentFile?.mkdirs()
                        copyStream(remoteFile, File(destDir, entry.name))
                    } else {
                        File(destDir, entry.name).mkdirs()
                    }
                }
            }
        }
    }

    private fun copyStream(stream: InputStream, file: File) {
        try {
            BufferedOutputStream(FileOutputStream(file)).use { localFile: OutputStream ->
                stream.copyTo(localFile)
            }
        } catch (exception: Exception) {
            logErrorTagged(exception)
        }
    }
}
