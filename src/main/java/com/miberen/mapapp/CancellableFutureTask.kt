/*
 * Wraps a TileTask in a FutureTask that yields no result, so cancelling the future first calls the
 * task's own cancel and then the standard FutureTask cancellation.
 */
package com.miberen.mapapp

import java.util.concurrent.FutureTask

class CancellableFutureTask(val mtRunnable: TileTask) : FutureTask<Any?>(mtRunnable, null) {

    fun isFinished() = mtRunnable.isFinished()

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        mtRunnable.cancel()
        return super.cancel(mayInterruptIfRunning)
    }

    override fun toString(): String {
        return mtRunnable.toString()
    }
}
