package R

/**
 * Walks the cells around an origin along a square spiral, one cell per call of [next].
 *
 * @property posX The current column (x-axis).
 * @property posY The current row (y-axis).
 */
class SpiralWalker {

    // number of steps taken so far
    private var steps = 0
    // current spiral ring; each ring is a loop of the spiral
    private var ring = 0
    // current cursor direction
    private var direction: Direction = Direction.LEFT

    private var ringInner = 0
    private var ringMargin = 0
    private var ringOuter = 0
    var posX = 0
        private set

    var posY = 0
        private set

    /**
     * Turn array
     *
     * Directions in the order of the current orientation.
     */
    private var turnTable: Array<Direction>? = null
    private var flag = false
    var isStarted = false
    var isPaused = false
        set(value) {
            if (isPaused != value) field = value
        }
    var isLooping = false
        set(value) {
            if (isLooping != value) field = value
        }
    var isDone = false
        set(value) {
            if (isDone != value) field = value
        }

    private var orientation: Orientation? = null

    enum class Direction {
        LEFT, UP, RIGHT, DOWN
    }

    enum class Orientation {
        CLCK_WISE, COUNTER_CLCK_WISE
    }

    /**
     * next() and reset() dereference turnTable with !!, so it must be set here before either is
     * called.
     */
    init {
        setOrientation(Orientation.CLCK_WISE)
    }

    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
        if (orientation == Orientation.CLCK_WISE) {
            turnTable = clockwiseTurns
            direction = Direction.RIGHT
        } else {
            turnTable = counterClockwiseTurns
            direction = Direction.DOWN
        }
    }

    /**
     * Get the sizes in the spiral
     */
    private fun ringSize(ring: Int): Int {
        // Ring r holds (2r+1)² − (2r−1)² = 8r cells. For example, ring 1 has 9 − 1 = 8 and ring 2
        // has 25 − 9 = 16.
        if (ring == 0) return 1
        else {
            val sbefore = sideLength(ring - 1)
            val safter = sideLength(ring)
            return safter * safter - sbefore * sbefore
        }
    }

    private fun sideLength(radius: Int): Int {
        return radius * 2 + 1
    }

    /**
     * This is a linear scan over rings. Step 0 is ring 0, steps 1–8 are ring 1, and steps 9–24 are
     * ring 2.
     */
    private fun ringIndexOf(step: Int): Int {
        var numSteps = 0
        var i = 0

        while (true) {
            numSteps += ringSize(i)
            if (numSteps > step) break
            i++
        }

        return i
    }

    /**
     * The step is counted from the first cell outside the inner square. For example, step 9 in
     * ring 2 gives 9 − 9 = 0.
     */
    private fun offsetInRing(step: Int, ring: Int): Int {
        if (ring == 0) return 0

        val sbefore = sideLength(ring - 1)
        return step - sbefore * sbefore
    }

    /**
     * Move to the next cell in the current [Orientation].
     * @return `false` once all four flags are set, else `true`.
     */
    operator fun next(): Boolean {
        when (direction) {
            Direction.LEFT ->
                --posX
            Direction.UP ->
                --posY
            Direction.RIGHT ->
                ++posX
            Direction.DOWN ->
                ++posY
        }

        ++steps
        val prev_ring = ring
        ring = ringIndexOf(steps)

        // Ring bounds are recomputed only when the ring changes. For ring 1: inner 1, outer 3,
        // margin (8 − 1 − 3) / 2 = 2. In general the margin is 2r.
        if (prev_ring != ring) {
            ringInner = sideLength(ring - 1)
            ringOuter = sideLength(ring)
            ringMargin = (ringSize(ring) - ringInner - ringOuter) / 2
        }

        val step_in_ring = offsetInRing(steps, ring)

        val choice: Int

        // The offset within the ring picks the turn-table entry: below inner gives index 1, then
        // two margin-wide bands give indices 2 and 3, and the rest gives index 0.
        if (step_in_ring < ringInner) {
            choice = 1
        } else if (step_in_ring < ringInner + ringMargin) {
            choice = 2
        } else if (step_in_ring < ringInner + ringMargin * 2) {
            choice = 3
        } else {
            choice = 0
        }

        direction = this.turnTable!![choice]
        // This is false only when isStarted, isPaused, isLooping and isDone are all true.
        return !isStarted || !isPaused || !isLooping || !isDone
    }

    /**
     * Reset this [SpiralWalker].
     */
    fun reset() {
        posX = 0
        posY = 0
        steps = 0
        ring = 0
        ringInner = 0
        ringMargin = 0
        ringOuter = 0
        // The initial direction matches setOrientation: RIGHT for clockwise and DOWN for
        // counter-clockwise.
        this.direction = turnTable!![0]
        flag = false

        // Reset the status flags
        isDone = false
        isLooping = false
        isPaused = false
        isStarted = false
    }

    companion object {
        private val clockwiseTurns =
            arrayOf(Direction.RIGHT, Direction.DOWN, Direction.LEFT, Direction.UP)
        private val counterClockwiseTurns =
            arrayOf(Direction.DOWN, Direction.RIGHT, Direction.UP, Direction.LEFT)
    }
}
