package geometry

import kotlin.math.hypot

/**
 * A 2D vector in screen pixels.
 */
class Vector2D(private var x: Float = 0f, private var y: Float = 0f) {
    fun x() = x
    fun y() = y

    fun set(x: Float, y: Float): Vector2D {
        this.x = x
        this.y = y
        return this
    }

    fun subtract(v: Vector2D) = set(x - v.x, y - v.y)

    fun length() = hypot(x, y)

    /** Unit length in the same direction; a zero vector stays zero. */
    fun normalize(): Vector2D {
        val l = length()
        return if (l == 0f) this else set(x / l, y / l)
    }

    fun setLength(length: Float) = normalize().let { set(x * length, y * length) }
}
