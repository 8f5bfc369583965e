package app.export

/**
 * A position read from a KML coordinate tuple; [alt] is NaN when the tuple has none.
 */
class Coordinates {
    var lon = 0.0
    var lat = 0.0
    var alt = Double.NaN
}
