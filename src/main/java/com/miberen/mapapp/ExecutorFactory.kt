package com.miberen.mapapp

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Builds the thread pools of the tile loaders.
 */
class ExecutorFactory private constructor() {

    /**
     * A pool of at most [threads] threads, fewer when [poolSize] is smaller, with an unbounded
     * queue; idle threads end after [keepAliveSeconds].
     */
    fun createThreadPool(threads: Int, poolSize: Int, keepAliveSeconds: Long): ThreadPoolExecutor {
        val n = min(threads, poolSize).coerceAtLeast(1)
        return ThreadPoolExecutor(n, n, keepAliveSeconds, TimeUnit.SECONDS, LinkedBlockingQueue()).apply {
            allowCoreThreadTimeOut(true)
        }
    }

    companion object {
        val instance = ExecutorFactory()
    }
}
