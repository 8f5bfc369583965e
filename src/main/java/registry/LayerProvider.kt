package registry

/**
 * Hands out the layers of the app ([com.miberen.mapapp.MapAppSpecifics.getProvider]).
 */
interface LayerProvider
