package layerdefs

/**
 * The extended layer definitions of the flavour (listed by [com.miberen.mapapp.MapAppSpecifics.getLayerDefs]).
 */
class ExtendedLayerDef
