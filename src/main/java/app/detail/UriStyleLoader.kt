package app.detail

import android.content.Context
import android.net.Uri
import app.export.ImportListener
import feature.FeatureCollection
import feature.Resources2

/**
 * Base class for Style Loaders based on data from an URI
 */
abstract class UriStyleLoader : StyleSource {
    /**
     * Opens the URI through the app's content resolver and passes the resulting stream, the
     * excluded feature kinds and listener to read.
     */
    override fun load(ctx: Context, uri: Uri, iconLoaders: List<Resources2>?, listener: ImportListener?): FeatureCollection? {
        return read(ctx, ctx.contentResolver.openInputStream(uri), iconLoaders, listener)
    }
}
