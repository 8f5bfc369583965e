package wms

/**
 * The WMS versions the layers request; 1.3.0 names the reference system CRS (1.1.1: SRS).
 */
enum class WmsVersion(val text: String) {
    V1_1_1("1.1.1"), V1_3_0("1.3.0")
}
