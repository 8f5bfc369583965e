/*
 * Each read of random returns the calling thread's ThreadLocalRandom, so no generator is stored in
 * the instance.
 */
package app.random

import random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Implementation of [ RandomSource]-API using [java.util.concurrent.ThreadLocalRandom].
 */
class ThreadLocalRandomSource : RandomSource() {
    override val random: Random
        get() = ThreadLocalRandom.current()
}
