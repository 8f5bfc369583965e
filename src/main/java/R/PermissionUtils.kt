package R

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Tells whether the app holds the permissions a job needs.
 */
object PermissionUtils {
    private fun granted(ctx: Context, permission: String) =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

    /** Needed for every request to an outside server. */
    fun hasInternetPermission(ctx: Context) = granted(ctx, Manifest.permission.INTERNET)

    fun hasLocationPermission(ctx: Context) =
        granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION) || granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Reading shared storage; from Android 10 on the app's own files need no permission. */
    fun hasReadPermission(ctx: Context) =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || granted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)
}
