package geo

/**
 * A point in map units: projected metres, pixels, or degrees with the longitude in [x] and the
 * latitude in [y].
 */
class MgrsPoint @JvmOverloads constructor(var x: Double = 0.0, var y: Double = 0.0) {
    var longitude: Double
        get() = x
        set(v) { x = v }
    var latitude: Double
        get() = y
        set(v) { y = v }

    fun set(x: Double, y: Double) {
        this.x = x
        this.y = y
    }

    override fun toString() = "($x, $y)"
}
