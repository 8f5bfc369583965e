package com.miberen.mapapp

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import db.DownloadInfoStore
import R.TileTraversal
import java.util.concurrent.atomic.AtomicInteger

/**
 * Downloads the tiles of a cached map into the tile cache and shows how far it is: a new
 * download ("toStart_blDlInfo") or a stored one again ("toRestart_blDlInfoId"), see
 * [DownloadInfoViewModel]; without either, the state of the last download.
 */
class BulkDownloadProgressFragmentActivity : BaseMapActivity() {

    private val viewModel: DownloadInfoViewModel by viewModels()
    private lateinit var tvName: TextView
    private lateinit var tvProgress: TextView
    private lateinit var progress: ProgressBar
    private var loader: ConfigTileLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bulk_download_progress)
        tvName = findViewById(R.id.tvDownloadName)
        tvProgress = findViewById(R.id.tvDownloadProgress)
        progress = findViewById(R.id.pbDownload)
        viewModel.handleStartIntent(this, intent) { started, restarted ->
            val info = started ?: restarted
            if (info != null) download(info) else show(DownloadInfoStore.get(this).getDownloadInfos().firstOrNull())
        }
    }

    private fun show(info: DownloadInfoStore.DownloadInfo?) {
        tvName.text = info?.name ?: getString(R.string.cached_maps_none)
        progress.max = info?.tilesTotal ?: 0
        progress.progress = info?.tilesDone ?: 0
        tvProgress.text = getString(R.string.cached_map_tiles, info?.tilesDone ?: 0, info?.tilesTotal ?: 0)
    }

    /** Loads the tiles of [info], once its layer knows its tile server ([TiledMapLayer.requestTiles]). */
    private fun download(info: DownloadInfoStore.DownloadInfo) {
        val layer = viewModel.layer ?: return show(info)
        val ready = object : TiledMapLayer.ErrorListener {
            override fun onLayerReady(l: TiledMapLayer?, msg: String?) = download(info, layer)
            override fun onLoadFailedWithCode(l: TiledMapLayer?, errorCode: TiledMapLayer.ErrorListener.ErrorCode?, msg: String?) =
                download(info, layer)
        }
        if (!layer.requestTiles(this, ready)) download(info, layer)
    }

    /** Loads the tiles of [info] that are not in the tile cache yet, counting the cached ones as done. */
    private fun download(info: DownloadInfoStore.DownloadInfo, layer: TiledMapLayer) {
        val area = info.area ?: return show(info)
        val root = ModeChecker.getCacheDirectory(this).parentFile!!
        val store = DownloadInfoStore.get(this)
        val tiles = ArrayList<Tile>()
        var cached = 0
        for (z in info.zoomLevels.filter { it in layer.minZoomLevel..layer.maxZoomLevel }) {
            TileTraversal(sampler = layer.projection).traverse(area, z, z, object : TileTraversal.TileCallback {
                override fun onTile(x: Long, y: Long, z: Int) {
                    val tile = Tile(layer, x, y, z)
                    if (tile.isValidCached(this@BulkDownloadProgressFragmentActivity, root)) cached++ else tiles.add(tile)
                }

                override fun onBounds(zoom: Int, startX: Long, endX: Long, startY: Long, endY: Long) {}
                override fun onFinish() {}
                override fun isCancelled(): Boolean = false
            }, layer.rasterTileSize)
        }
        val total = cached + tiles.size
        val done = AtomicInteger(cached)
        info.tilesTotal = total
        fun update() {
            info.tilesDone = done.get()
            store.updateProgress(info.id, info.tilesDone, total)
            show(info)
        }
        update()
        if (tiles.isEmpty()) return
        val config = DefaultMapTileProvider.Config(this, 1, root, cacheDir, object : TileCallback {
            override fun onTileEvent(what: TileCallback.LoadEvent, tile: Tile) {
                if (what == TileCallback.LoadEvent.LoadSuccess) done.incrementAndGet()
                runOnUiThread { update() }
            }
        })
        loader = ConfigTileLoader(this, config, TileBitmapMemoryCache(1), info.maxThreads.coerceAtLeast(1)).also { l ->
            tiles.forEach { l.load(it, config.tileLoadCallback) }
        }
    }

    override fun onDestroy() {
        loader?.shutdown()
        super.onDestroy()
    }
}
