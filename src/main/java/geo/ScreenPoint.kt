package geo

/**
 * A point in screen (pixel) coordinates.
 */
class ScreenPoint @JvmOverloads constructor(var x: Float = 0f, var y: Float = 0f) {
    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun set(p: ScreenPoint) = set(p.x, p.y)

    override fun toString() = "($x, $y)"
}
