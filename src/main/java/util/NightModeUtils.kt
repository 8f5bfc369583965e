package util

import android.content.Context
import android.content.res.Configuration

object NightModeUtils {
    /** True while the app shows its night (dark) theme. */
    fun isNightModeActive(ctx: Context): Boolean =
        ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
