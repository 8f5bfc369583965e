package com.miberen.mapapp

/**
 * A task that loads one tile; run by the tile loaders inside a [CancellableFutureTask].
 */
abstract class TileTask(val tile: Tile) : Runnable {

    @Volatile
    var isCancelled = false
        private set

    @Volatile
    private var started = false

    /** True while the task works; a task that was active and no longer is has finished. */
    @Volatile
    var isActive = false
        protected set(value) {
            field = value
            if (value) started = true
        }

    /**
     * Hands the task the provider it reads from and the callback to tell; tasks that do not read
     * through a provider ignore it.
     */
    open fun load(fsProvider: FileSystemProvider, cb: TileCallback) {
    }

    fun cancel() {
        isCancelled = true
    }

    fun isFinished(): Boolean = started && !isActive
}
