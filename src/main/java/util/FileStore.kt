package util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands the app's own files to its screens as content URIs (the app's FileProvider).
 */
object FileStore {

    /** A content URI of [file], a file under the app's files, cache or external files folders. */
    fun storeFile(ctx: Context, file: File): Uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
}
