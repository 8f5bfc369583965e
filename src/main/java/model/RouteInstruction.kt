package model

/**
 * One turn instruction of a route: its text, the distance (m) and time (ms) it covers, the turn
 * and the range of route points [startIndex]..[endIndex] it applies to.
 */
class RouteInstruction {
    var id = -1L
    var text: String? = null
    var distance = 0.0
    var time = 0L
    var sign = TurnSign.Continue
    var startIndex = 0
    var endIndex = 0
    /** The exit to take in a roundabout. */
    var exitNumber = 0
    var turnAngle = 0.0

    /** The turn to make; stored by ordinal. */
    enum class TurnSign(val code: Int) {
        Continue(0), UseRoundabout(1), UseRoundaboutLeft(2)
    }
}
