package layers

/**
 * The overlays of a flavour ([com.miberen.mapapp.MapAppSpecifics.overlays]).
 */
class OverlaySet
