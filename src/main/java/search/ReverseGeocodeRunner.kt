/*
 * Runs one blocking reverse lookup, through either Nominatim or Photon, away from the main thread
 * and delivers the address, or null, to a callback on the main thread.
 */
package search

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One-shot helper to reverse geocode a location once.
 */
object ReverseGeocodeRunner {

    private fun runReverse(source: ReverseSource, lat: Double, lon: Double, cb: (String?) -> Unit) {
        // Each call creates its own scope on Dispatchers.Main; the lookup runs under
        // Dispatchers.IO and cb is invoked back on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val address = withContext(Dispatchers.IO) {
                source.getAddress(lat, lon)
            }

            cb.invoke(address)
        }
    }

    fun reverseNominatim(ctx: Context, lat: Double, lon: Double, cb: (String?) -> Unit) {
        runReverse(NominatimReverseGeocoder(ctx), lat, lon, cb)
    }

    /**
     * ctx is not used, because the Photon source needs no context.
     */
    fun reversePhoton(ctx: Context, lat: Double, lon: Double, cb: (String?) -> Unit) {
        runReverse(PhotonReverseGeocoder(), lat, lon, cb)
    }
}
