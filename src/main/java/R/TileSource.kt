/*
 * Builds local tile paths of the form base/zoom/x/y plus extension, adding a "/" to the base path
 * when it is missing.
 */
package R

abstract class TileSource(
    localBasePath: String,
    private val imgFileExt: String
) : TileUrlProvider {

    private val basePath: String =
        if (!localBasePath.endsWith("/"))
            localBasePath + "/"
        else
            localBasePath

    /**
     * For example, base "tiles", zoom 3, x 4, y 5 and extension ".png" give "tiles/3/4/5.png".
     */
    override fun getTileUrl(x: Long, y: Long, zoom: Int): String =
        "$basePath$zoom/$x/$y$imgFileExt"

    class DefaultExtTileSource(
        localBasePath: String,
        imgFileExt: String?,
    ) : TileSource(localBasePath, imgFileExt ?: "")
}
