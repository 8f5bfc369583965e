package wms

/**
 * A parameter of a GetMap request, with its value for a [WmsConfig]; [WmsConfig.params] lists
 * them in the order they are sent.
 */
enum class WmsParam(val key: String) {
    Service("SERVICE"), Request("REQUEST"), Version("VERSION"), Layers("LAYERS"), Styles("STYLES"),
    SRS("SRS"), Exceptions("EXCEPTIONS"), Format("FORMAT"), Transparent("TRANSPARENT");

    fun value(config: WmsConfig): String = when (this) {
        Service -> "WMS"
        Request -> "GetMap"
        Version -> config.wmsVersion.text
        Layers -> config.layers
        Styles -> config.styles ?: ""
        SRS -> "EPSG:${config.crs}"
        Exceptions -> if (config.wmsVersion == WmsVersion.V1_3_0) "XML" else "application/vnd.ogc.se_xml"
        Format -> config.imgFormat
        Transparent -> if (config.transparent) "TRUE" else "FALSE"
    }

    /** The parameter's name in a request of [version]: SRS is CRS from 1.3.0 on. */
    fun key(version: WmsVersion): String = if (this == SRS && version == WmsVersion.V1_3_0) "CRS" else key
}
