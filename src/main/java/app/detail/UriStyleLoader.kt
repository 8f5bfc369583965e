package app.detail

import android.content.Context
import android.net.Uri
import app.export.ImportListener
import style.FeatureCollection

/**
 * Base class for Style Loaders based on data from an URI
 */
abstract class UriStyleLoader : StyleSource {
    /**
     * Opens the URI through the app's content resolver and passes the resulting stream, icon
     * loaders and listener to loadFromStream.
     */
    override fun load(ctx: Context, uri: Uri, iconLoaders: List<*>?, listener: ImportListener?): FeatureCollection? {
        return loadFromStream(ctx, ctx.contentResolver.openInputStream(uri), iconLoaders, listener)
    }
}
