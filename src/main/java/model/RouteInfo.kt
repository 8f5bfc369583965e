package model

/**
 * The info row of a stored route (or of a route folder) of app.routedb.RouteDatabase: name,
 * activity, description, icon, length in metres, point count, times, where it came from and what
 * the database holds for it (elevations, contour, instructions).
 */
class RouteInfo(id: Long, override var name: String?) : ListItem(id, name) {
    var activity: String? = null
    var description: String? = null
    var icon = 0
    var distance = 0.0
    var pointCount = 0
    override var time = 0L
    /** The travel time the routing gave (ms). */
    var routeTime = 0L
    var imported = false
    var parentId = -1L
    var globalId = -1L
    override var isFolder = false
    var elevation = 0
    var source = 0
    var provider: String? = null
    var profile: String? = null
    var instructionRef: InstructionRefParser.InstructionRef = InstructionRefParser.parse(null)
    var hasElevation = false
    var hasContour = false
    var hasInstructions = false
}
