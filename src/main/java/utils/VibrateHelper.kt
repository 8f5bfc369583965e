package utils

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * A short buzz that tells a long press was taken.
 */
object VibrateHelper {

    fun getVibrator(ctx: Context): Vibrator? = ctx.getSystemService(Vibrator::class.java)

    fun vibrate(vibrator: Vibrator?) {
        vibrator?.takeIf { it.hasVibrator() }?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
