package style

/**
 * Display style of the layers of a flavour ([com.miberen.mapapp.MapAppSpecifics.layerStyle]).
 */
class LayerStyle
