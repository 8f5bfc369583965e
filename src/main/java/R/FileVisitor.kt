package R

import java.io.File

/**
 * Visits the files of [FileUtils.walkFiles] until it is cancelled.
 */
interface FileVisitor {
    val isCancelled: Boolean

    fun visit(t: File)

    /** Visits every file and is never cancelled. */
    open class BaseFileVisitor : FileVisitor {
        override val isCancelled = false

        override fun visit(t: File) {}
    }
}

/**
 * Progress and cancelling of [FileUtils.deleteWithProgress].
 */
interface DeleteListener {
    val isCancelled: Boolean

    fun onProgress(done: Int, total: Int)
}
