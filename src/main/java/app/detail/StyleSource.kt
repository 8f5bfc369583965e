package app.detail

import android.content.Context
import android.net.Uri
import app.export.ImportListener
import feature.FeatureCollection
import feature.Resources2
import java.io.InputStream

/**
 * A reader of shapes and their styles from a file.
 */
interface StyleSource {
    /**
     * Reads the shapes of [uri], leaving out features of the kinds in [excluded].
     *
     * @return The features, or null when the file could not be parsed.
     */
    fun load(ctx: Context, uri: Uri, excluded: List<Resources2>?, listener: ImportListener? = null): FeatureCollection?

    fun read(ctx: Context, stream: InputStream?, excluded: List<Resources2>?, listener: ImportListener?): FeatureCollection?
}
