package layerdefs

/**
 * The standard layer definitions of the flavour (listed by [com.miberen.mapapp.MapAppSpecifics.getLayerDefs]).
 */
class StandardLayerDef
