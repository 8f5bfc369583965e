package R

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Display
import android.view.Surface
import android.view.WindowManager

/**
 * A Class, which makes it easy to get the orientation value (a.k.a "Compass").
 *
 * Can determine precision via a [Precision] value
 */
class OrientationSensor(ctx: Context, private val delay: Int = SensorManager.SENSOR_DELAY_UI) :
    SensorEventListener {
    /**
     * Precisions
     */
    enum class Precision(val limit: Float) {
        High(60f), Medium(180f), Low(360f)
    }

	enum class StartResult {
		OK, /* everything is fine */
		NO_SENSOR /* no sensor present */
	}

    /**
     * Listener interface for consumers of this sensor
     */
    interface OrientationListener {
        /**
         * is called, if new values are made available.
         * @param value New orientation-value
         * @param accuracy
         */
        fun onOrientation(value: Float, accuracy: Int)

        /**
         * called, when accuracy changes
         * @param accuracy
         */
        fun onAccuracy(accuracy: Int)
    }

    /**
     * Conversion and formatting helpers
     */
    companion object Conversions {
        /**
         * Convert passed degrees into NATO MILS.
         *
         * @param degrees
         * the degrees to convert
         * @return passed degrees in NATO MILS.
         */
        fun degreesToMils(degrees: Float): Float {
            // Done in Double. 90° gives 1600 mils and 360° gives 6400.
            return (6400.0 * (degrees / 360.0)).toFloat()
        }

        /**
         * Convert passed mils into degrees
         * @param mils
         * NATO MILS (must be range 0 to 6400)
         * @return passed NATO MILS in degrees
         */
        fun milsToDegrees(mils: Int): Float {
            // Dividing by 6400.0 avoids integer division, which would turn every value below 6400
            // into 0. 1600 gives 90°.
            return (360.0 * (mils / 6400.0)).toFloat()
        }

        /**
         * Formats the passed bearing format type (10: degrees, 11: NATO mils).
         * @param value
         * @param format
         *
         * @return
         */
        fun formatBearing(
            ctx: Context,
            value: Int,
            format: MeasureValue.DisplayStyle = MeasureValue.DisplayStyle.SHORT
        ): String {
            // value is a format code, not a bearing: 11 for NATO mils, 10 for degrees. Any other
            // code gives "".
            return when (value) {
                11 -> MeasureValue.format(
                    ctx,
                    MeasureValue.Unit.MILS_NATO_6400,
                    format
                )

                10 -> MeasureValue.format(
                    ctx,
                    MeasureValue.Unit.DEGREES,
                    format
                )

                else -> ""
            }
        }

        fun precisionFor(precision: Int): Precision {
            // Any code other than 3 or 2, including 0 and negatives, gives Low.
            return when (precision) {
                3 -> Precision.High
                2 -> Precision.Medium
                else -> Precision.Low
            }
        }
    }

    /**
     * Interface for listener(s) of this sensor.
     */
    private var listener: OrientationListener? = null

    /**
     * accelerometer accuracy
     */
    private var accelAccuracy = 0

    /**
     * magnetical field accuracy
     */
    private var magAccuracy = 0

    /**
     * SensorManager
     */
    private val sensorManager: SensorManager

    /**
     * The sensor
     */
    private val accelSensor: Sensor?
    private val magSensor: Sensor?

    private val rotationMatrix = FloatArray(9)
    private val inclinationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)
    private val accelFiltered = FloatArray(3)
    private val magFiltered = FloatArray(3)

    /* Very small values for the accelerometer (on all three axis) might result in jagged readings.
       So we'll filter the values a bit to avoid this.
       */
    private val smoothing = 0.97f

    /**
     * Last value reported.
     */
    private var lastReported = -1

    /**
     * Get rotation of display and convert it to degrees
     */
    private val display: Display

    init {
        sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        display = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    }

    private fun minOf(vararg values: Int): Int {
        // With no arguments this returns Int.MAX_VALUE. Here it is always called with both
        // accuracies.
        var result = Int.MAX_VALUE

        for (v in values) {
            if (v < result) result = v
        }

        return result
    }

    private fun rotationToDegrees(rotation: Int): Int {
        when (rotation) {
            Surface.ROTATION_0 -> return 0
            Surface.ROTATION_90 -> return 90
            Surface.ROTATION_180 -> return 180
            Surface.ROTATION_270 -> return 270
        }

        // Unknown rotation values count as 0°.
        return 0
    }

    private fun adjustAzimuth(azimuth: Float): Float {
        val rotation = try {
            rotationToDegrees(display.rotation)
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            // If the rotation cannot be read, the reported azimuth is 0, not the unadjusted value.
            return 0f
        }
        // Both terms are at least 0, so the result stays in 0 until 360, e.g. 300 + 90 gives 30.
        return (azimuth + rotation) % 360
    }

    /**
     * Start receiving orientation-values
     * @param l listener
     */
    fun start(l: OrientationListener): StartResult {
        // Both sensors are needed. Otherwise nothing is registered and the listener is not stored.
        if (accelSensor != null && magSensor != null) {
            listener = l
            sensorManager.registerListener(this, accelSensor, delay)
            sensorManager.registerListener(this, magSensor, delay)
            return StartResult.OK
        }

        return StartResult.NO_SENSOR
    }

	/**
	 * stop receiving values from sensors.
	 * Unregisters, if any listener is set.
	 * @param l listener
	 */
	fun stop(l: OrientationListener) {
		// Ignores l. Unregisters this from every sensor at once, and a second call does nothing.
		if (null != listener ) {
			listener = null
			sensorManager.unregisterListener(this)
		}
	}

    /**
     * on accuracy-change callback stores the accuracy per sensor and reports the lowest one to the listener.
     * @param sensor the sensor
     * @param accuracy the accuracy
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        when (sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> accelAccuracy = accuracy
            Sensor.TYPE_MAGNETIC_FIELD -> magAccuracy = accuracy
        }

        listener?.let { l ->
            val lowestAccuracy = minOf(accelAccuracy, magAccuracy)
            if (lowestAccuracy != lastReported) {
                l.onAccuracy(lowestAccuracy)
                lastReported = lowestAccuracy
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Low-pass filter: each sample adds 3%. Starting from zeros, after 100 samples
            // 0.97^100 ≈ 0.05, so about 95% of a steady reading is reached.
            accelFiltered[0] = smoothing * accelFiltered[0] + (1 - smoothing) * event.values[0]
            accelFiltered[1] = smoothing * accelFiltered[1] + (1 - smoothing) * event.values[1]
            accelFiltered[2] = smoothing * accelFiltered[2] + (1 - smoothing) * event.values[2]
        }

        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magFiltered[0] = smoothing * magFiltered[0] + (1 - smoothing) * event.values[0]
            magFiltered[1] = smoothing * magFiltered[1] + (1 - smoothing) * event.values[1]
            magFiltered[2] = smoothing * magFiltered[2] + (1 - smoothing) * event.values[2]
        }

        // Runs on every event. Returns false while a filtered vector is still all zeros, so no
        // orientation is produced before both sensors have reported.
        if (SensorManager.getRotationMatrix(
                rotationMatrix,
                inclinationMatrix,
                accelFiltered,
                magFiltered
            )
        ) {
            SensorManager.getOrientation(rotationMatrix, orientation)

            listener?.let { l ->
                if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    // orientation[0] is radians in -π..π. Adding 360 and taking % 360 maps -90° to
                    // 270°.
                    val azimuth = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360) % 360
                    l.onOrientation(adjustAzimuth(azimuth), event.accuracy)
                }
            }
        }
    }
}
