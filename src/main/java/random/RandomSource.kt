package random

/**
 * A source of random numbers: subclasses hand out the [java.util.Random] to draw from.
 */
abstract class RandomSource {
    abstract val random: java.util.Random
}
