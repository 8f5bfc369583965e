package wmts

/**
 * What a WMTS capabilities document tells: the service, its contact, the layers and the tile
 * matrix sets, and the URL of KVP GetTile requests ([getTileUrl]).
 */
class WmtsCapabilities(
    val service: Service,
    val contact: Contact,
    val layers: List<Layer>,
    val tileMatrixSets: List<TileMatrixSet>,
    val getTileUrl: String?
) {
    class Service(val title: String?, val abstract: String?, val accessConstraints: String?, val fees: String?)

    /** The provider's contact; [toString] gives one line per known value. */
    class Contact(private val lines: List<String>) {
        override fun toString() = lines.joinToString("\n")
    }

    /**
     * A layer with its default [style], its first [format], the tile matrix sets it has tiles in
     * and its REST tile URL template ([resourceUrl]), if any.
     */
    class Layer(
        val identifier: String, val title: String?, val abstract: String?, val style: String,
        val format: String, val tileMatrixSets: List<String>, val resourceUrl: String?
    )

    /** A tile matrix set: [matrices] maps the zoom level to the matrix identifier. */
    class TileMatrixSet(val identifier: String, val matrices: Map<Int, String>)

    fun findLayer(id: String): Layer? = layers.firstOrNull { it.identifier == id }

    fun findTileMatrixSet(id: String): TileMatrixSet? = tileMatrixSets.firstOrNull { it.identifier == id }
}
