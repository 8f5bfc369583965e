package render

import android.app.Application
import android.content.Context
import com.miberen.mapapp.MapConfig
import com.miberen.mapapp.TileLayerSource
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.cache.InMemoryTileCache
import org.mapsforge.map.layer.labels.TileBasedLabelStore
import org.mapsforge.map.layer.renderer.DatabaseRenderer
import org.mapsforge.map.layer.renderer.RendererJob
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture
import java.io.File

/**
 * Draws the tiles of a Mapsforge map [file] with the Mapsforge library's renderer, in the
 * render theme of [config].
 */
class MapsforgeRenderLayer(ctx: Context, file: File, config: MapsforgeRenderConfig) : TileLayerSource {

    private val mapFile = MapFile(file)
    private val displayModel = DisplayModel()
    private val renderer: DatabaseRenderer
    private lateinit var theme: RenderThemeFuture

    init {
        AndroidGraphicFactory.createInstance(ctx.applicationContext as Application)
        renderer = DatabaseRenderer(mapFile, AndroidGraphicFactory.INSTANCE, InMemoryTileCache(4), TileBasedLabelStore(16), true, false, null)
        init(ctx, config)
    }

    override fun init(ctx: Context, config: MapConfig) {
        theme = RenderThemeFuture(AndroidGraphicFactory.INSTANCE, (config as MapsforgeRenderConfig).renderTheme, displayModel)
        theme.run()
    }

    @Synchronized
    override fun renderToFile(x: Long, y: Long, z: Int, file: File): Boolean {
        val job = RendererJob(Tile(x.toInt(), y.toInt(), z.toByte(), displayModel.tileSize), mapFile, theme, displayModel, 1f, false, false)
        val bitmap = renderer.executeJob(job) ?: return false
        try { file.outputStream().use { bitmap.compress(it) } } finally { bitmap.decrementRefCount() }
        return true
    }
}
