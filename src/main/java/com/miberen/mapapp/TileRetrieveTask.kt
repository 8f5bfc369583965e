/*
 * Loads one map tile, first from the caches the layer lists and then, if none yields a bitmap and
 * the loader is not paused, by downloading it. run() tries each source in order: the file-system
 * path decodes a cached file and deletes it if it cannot be decoded, and the database path asks
 * the DAO for a bitmap. retrieve() stores the download as a file or in the database, chosen by the
 * layer's cache type, and hands each decoded bitmap to the executor through putTile. Unless the
 * task is cancelled, it then reports LoadSuccess, LoadFail or RetrieveFail through notifyCallback.
 * currentFile links retrieveToFile to the cleanup in retrieve(), and isActive is true only while a
 * download runs.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import R.AppLog as Logger
import util.SslContextFactory
import R.Downloader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * Download new tiles to the cache.
 */
class TileRetrieveTask(private val executor: ConfigTileLoader, tile: TileRequest) :
    TileTask(tile) {

    /**
     * Created on first use, so tasks that never touch the MBTile path never build the DAO.
     */
    private val databaseHelper by lazy {
        MbTilesDao()
    }

    /**
     * Built on the first HTTPS connection of a cache-enabled layer and reused by this task after
     * that.
     */
    private val sslContext: SSLContext by lazy { SslContextFactory.create() }

    /**
     * Target file of the latest retrieveToFile call; if an exception reaches retrieve(), this file
     * is deleted so no partial tile is left behind.
     */
    private var currentFile: File? = null

    @Throws(IOException::class)
    private fun retrieveToFile(tile: TileRequest): Boolean {
        // Retrieve data
        val conn = openConnection2(tile)
        // Reading the code here sends the request early, so the code is known to the error tile in
        // the finally block; an IOException thrown here reaches retrieve() and becomes
        // RetrieveFail.
        val responseCode = conn.responseCode
        val file = executor.getFile(tile)
        currentFile = file
        var ret = false
        // Without a target file the connection is closed and false is returned, with no error tile
        // stored.
        if (file == null) {
            conn.disconnect()
            return ret
        }

        // Store to temporary file "<name>.dwn"
        val downloadFile = File(file.parentFile, "${file.name}.dwn")

        // Data lands in the .dwn file and is renamed onto the real file only after it decodes, so
        // undecodable data never replaces the tile file.
        try {
            conn.inputStream.use { instrm ->
                FileOutputStream(downloadFile).use { outstrm ->
                    instrm.copyTo(outstrm, BUFFER_SIZE)
                }
            }

            // Verify the downloaded data
            FileInputStream(downloadFile).use { strm ->
                val bitmap = BitmapFactory.decodeStream(strm)
                if (bitmap == null) {
                    Logger.debug("Deleted corrupted tile ${downloadFile.absolutePath}")
                } else {
                    executor.putTile(tile, BitmapTileData(bitmap))
                    ret = true
                }
            }
            if (ret) downloadFile.renameTo(file)
            else downloadFile.delete()
        } catch (ex: Exception) {
            // Any failure in copying or decoding, a read timeout included, becomes a false result
            // here rather than an exception.
            Logger.logError(ex)
            ret = false
        } finally {
            // If currently running task is cancelled, get rid of partially loaded data
            if (isCancelled) {
                // On cancellation both files go, even a tile that was just renamed into place.
                if (file.exists()) file.delete()
                if (downloadFile.exists()) downloadFile.delete()
            }

            // With NoRetry, a failure stores an error tile that carries the HTTP response code,
            // for example 404, in place of the bitmap.
            if (!ret && tile.layer.retryPolicy === TiledMapLayer.RetryPolicy.NoRetry) {
                val tb = BitmapTileData(BitmapTileData.ErrorType.Error_Retrieve)
                tb.setResponseCode(responseCode)
                executor.putTile(tile, tb)
            }
        }
        return ret
    }

    @Throws(IOException::class)
    private fun retrieveToDatabase(tile: TileRequest): Boolean {
        // Retrieve data
        val conn = openConnection2(tile)
        var ret = false
        try {
            // The whole body is held in memory because the same bytes are both decoded and written
            // to the database.
            val tileBA = conn.inputStream.use { instrm ->
                readAllBytes(instrm)
            }
            val bitmap = ByteArrayInputStream(tileBA).use { instrm ->
                BitmapFactory.decodeStream(instrm)
            }

            if (bitmap != null) {
                executor.putTile(tile, BitmapTileData(bitmap))
                ret = true
                // A failed insert is only logged: the tile has already been delivered, so ret
                // stays true.
                try {
                    tile.layer.database?.let {
                        databaseHelper.insertTile(it, tile, tileBA)
                    }
                } catch (ex: Exception) {
                    Logger.logError(ex)
                }
            }
        } finally {
            if (!ret && tile.layer.retryPolicy === TiledMapLayer.RetryPolicy.NoRetry) {
                val tb = BitmapTileData(BitmapTileData.ErrorType.Error_Retrieve)
                // Unlike the file path, the code is read only here; exceptions from the read or
                // decode are not caught and go on to retrieve().
                tb.setResponseCode(conn.responseCode)
                executor.putTile(tile, tb)
            }
        }
        return ret
    }

    private fun getTileDir(tile: TileRequest): File {
        // Uncacheable layers read from a separate directory.
        return if (tile.layer.isUncacheable) executor.uncacheableDir else executor.cacheDir
    }

    @Throws(IOException::class)
    private fun openConnection2(tile: TileRequest): HttpURLConnection {
        // A null URL throws at the !! and retrieve() reports it as RetrieveFail; timeouts are 5 s
        // to connect and 10 s between reads.
        val conn = Downloader.connectUrl(tile.getUrl()!!).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 10000

        tile.layer.tileCache
        // The custom socket factory goes only to HTTPS connections of cache-enabled layers.
        if (tile.layer.isCacheEnabled && conn is HttpsURLConnection) {
            applySslSocketFactory(conn)
        }
        return conn
    }

    /**
     * Applies the socket factory of the lazily created, shared SSL context.
     */
    private fun applySslSocketFactory(conn: HttpsURLConnection) {
        try {
            conn.sslSocketFactory = sslContext.socketFactory
        } catch (ex: Exception) {
            // If the factory cannot be set, the error is logged and the connection goes on with
            // its existing factory.
            Logger.logError(ex)
        }
    }

    @Throws(IOException::class)
    private fun readAllBytes(`is`: InputStream): ByteArray {
        var readSz: Int
        val buf = ByteArray(1024)
        val bos = ByteArrayOutputStream()
        `is`.use {
            // also() stores the count so the write can use it; -1 marks end of stream.
            while (`is`.read(buf).also { readSz = it } != -1) {
                bos.write(buf, 0, readSz)
            }
        }
        return bos.toByteArray()
    }

    private fun retrieve(tile: TileRequest) {
        try {
            isActive = true
            val ok: Boolean
            // The when has no else branch, so it covers every CacheType and ok is always assigned.
            when (tile.layer.cacheType) {
                TiledMapLayer.CacheType.FileSystem -> ok = retrieveToFile(tile)
                TiledMapLayer.CacheType.MBTile -> ok = retrieveToDatabase(tile)
            }

            // A cancelled task sends no callback.
            if (!isCancelled) {
                executor.notifyCallback(
                    if (ok) TileCallback.LoadEvent.LoadSuccess else TileCallback.LoadEvent.LoadFail,
                    tile
                )
            }
        } catch (se: SocketTimeoutException) {
            Logger.logError(se)
            // A timeout that escapes is reported as LoadFail and leaves currentFile untouched.
            if (!isCancelled) executor.notifyCallback(TileCallback.LoadEvent.LoadFail, tile)
        } catch (e: Exception) {
            Logger.logError(e)
            currentFile?.let { file ->
                if (file.exists()) {
                    file.delete()
                }
            }
            // Any other error removes the target file and reports RetrieveFail instead of
            // LoadFail.
            if (!isCancelled) executor.notifyCallback(TileCallback.LoadEvent.RetrieveFail, tile)
        } finally {
            // Runs on every outcome, so the tile never stays pending after a download attempt.
            executor.removePending(tile)
            isActive = false
        }
    }

    private fun loadFromFileSystem(tile: TileRequest): Boolean {
        // A missing file returns before the try, so no callback is sent and removePending is not
        // called here.
        val tileFile = tile.getExistingFile(getTileDir(tile)) ?: return false

        try {
            var failed = false
            FileInputStream(tileFile).use { strm ->
                val bitmap = BitmapFactory.decodeStream(strm)
                if (bitmap == null) {
                    failed = true
                    Logger.debug("Deleted corrupted tile ${tileFile.absolutePath}")
                } else {
                    executor.putTile(tile, BitmapTileData(bitmap))
                }
            }

            if (failed && tileFile.delete()) {
                Logger.debug("Tile file deleted !!")
            }
            // A corrupt file is not a loaded tile: run() downloads it again.
            if (failed) return false
            executor.notifyCallback(TileCallback.LoadEvent.LoadSuccess, tile)

        } catch (e: FileNotFoundException) {
            Logger.logError(e)
            // Reported even though run() may still go on to another source or a download, so a
            // LoadFail can be followed by a later LoadSuccess.
            executor.notifyCallback(TileCallback.LoadEvent.LoadFail, tile)
            return false
        } catch (e: IOException) {
            Logger.logError(e)
            executor.notifyCallback(TileCallback.LoadEvent.LoadFail, tile)
            return false
        } catch (oomError: OutOfMemoryError) {
            Logger.logError(oomError)
            // Out of memory is reported through onLoadFailed, not a LoadEvent.
            executor.onLoadFailed(tile)
            return false
        } finally {
            executor.removePending(tile)
        }

        return true
    }

    private fun loadFromDatabase(tile: TileRequest): Boolean {
        try {
            // A layer without a database yields false with no callback.
            val db = tile.layer.database ?: return false
            databaseHelper.getTileBitmapForTile(db, tile)?.also { bmp ->
                executor.putTile(tile, BitmapTileData(bmp))
                executor.notifyCallback(TileCallback.LoadEvent.LoadSuccess, tile)
                return true
            }
            // Reached only when the DAO returns no bitmap.
            executor.notifyCallback(TileCallback.LoadEvent.LoadFail, tile)
        } catch (ex: Exception) {
            // Exceptions are logged and give false with no callback.
            Logger.logError(ex)
        }
        return false
    }

    /**
     * Do the loading.
     */
    override fun run() {
        var loadSuccess = false
        // Sources are tried in order until one of them loads the tile.
        for (source in tile.layer.tileSources) {
            // Example: with sources [FileSystem, MBTile], a missing file gives false, then the
            // database is tried; if both fail and the loader is not paused, the tile is
            // downloaded.
            loadSuccess = when (source) {
                TiledMapLayer.CacheType.FileSystem -> loadFromFileSystem(tile)
                TiledMapLayer.CacheType.MBTile -> loadFromDatabase(tile)
            }
            if (loadSuccess) break
        }
        // Start retrieval task only if 1) tile couldn't be loaded from cache, and
        // 2) the loader is not paused.
        if (!loadSuccess && !executor.isPaused) {
            retrieve(tile)
        }
    }

    companion object {
        /**
         * Buffer size used when copying the response to the .dwn file.
         */
        private const val BUFFER_SIZE = 8192
    }
}
