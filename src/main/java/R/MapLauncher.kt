/*
 * Opens a geo point in an external app by starting an ACTION_VIEW activity with a geo:, navigation
 * or Street View URI built from the point's formatted coordinates. Each launcher catches any
 * exception, logs it and shows its message in a short toast instead of letting it propagate.
 */
package R

import R.AppLog.logErrorTagged
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import geo.GeoPoint2

/**
 * Functions to open a geo point in external map apps.
 */
object MapLauncher {

fun openGeo(obj: GeoPoint2, ctx: Context) = with(obj) {
    try {
        val gmmIntentUri = Uri.parse("geo:$coordinateString")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        ctx.startActivity(mapIntent)
    } catch (exception: Exception) {
        logErrorTagged(exception)
        Toast.makeText(ctx, exception.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Joins latitude and longitude as "lat,lon", each passed through GeoUtils.formatPrecise; every URI
 * below embeds this text.
 */
private val GeoPoint2.coordinateString: String
    get() =
        GeoUtils.let { "${it.formatPrecise(latitude)},${it.formatPrecise(longitude)}" }


fun navigateTo(obj: GeoPoint2, ctx: Context) = with(obj) {
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$coordinateString")))
    } catch (exception: Exception) {
        logErrorTagged(exception)
        Toast.makeText(ctx, exception.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

fun openStreetView(obj: GeoPoint2, ctx: Context) = with(obj) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll=$coordinateString"))
        // Restricting the intent to this package makes startActivity throw when that app is
        // absent, which the catch turns into a toast.
        intent.setPackage("com.google.android.apps.maps")
        ctx.startActivity(intent)
    } catch (exception: Exception) {
        logErrorTagged(exception)
        Toast.makeText(ctx, exception.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
}
