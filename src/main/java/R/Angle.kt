package R

import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.abs

/**
 * DMS/DecimalDegrees converter
 */
class Angle : ValidationState {
	/**
	 * Format Type to compose Coordinate with
	 */
	enum class Format2 {
		/**
		 * degrees, minutes and decimal seconds
		 */
		DEGMINSEC,
		/**
		 * degrees and decimal minutes
		 */
		DEGMIN,
		/**
		 * degrees, minutes and seconds with two-digit fixed-length seconds
		 */
		DEGMINSEC_STEADY_LENGTH,
	}

	/**
	 * @property decimalDegrees Decimal Degrees
	 * */
	var decimalDegrees: Double = 0.0
		private set
	/**
	 * @property degrees Degrees part
	 * */
	var degrees: Int = 0
		private set
	private var minutes: Double = 0.0
	private var seconds: Double = 0.0
	private var sign: Int = 1
	/**
	 * Always true: seconds rounded to one decimal carry into the minutes, whole minutes into
	 * the degrees.
	 */
	private val normalized: Boolean = true
	private val precision: Int = 1

	/**
	 * Constructor
	 * @param dd decimal degrees
	 */
	constructor (dd: Double) {
		setDecimalDegrees(dd)
	}

	/**
	 * Constructor
	 * @param d degree
	 * @param m minute
	 * @param s second
	 */
	constructor (d: Int, m: Double, s: Double) {
		setDms(d, m, s)
	}

	/**
	 * Format minutes
	 * @param format Format minutes
	 * @return String with minutes
	 */
	fun formatMinutes(format: Format2): String =
		when (format) {
			// Whole minutes only, since the seconds carry the fraction.
			Format2.DEGMINSEC -> minutesFormat.format(minutes.toInt())
			Format2.DEGMIN -> minutesFormat.format(minutes)
			else -> minutesFormat.format(minutes)
		}


	/**
	 * Format seconds
	 * @return String with formatted seconds
	 */
	fun formatSeconds(): String = decimalSecondsFormat.format(seconds)


	private fun appendDms(sb: StringBuilder, format: Format2) {
		// Magnitudes only; the hemisphere letter carries the sign.
		sb.append(degreesFormat.format(abs(degrees)))
		sb.append('°')
		if (format == Format2.DEGMINSEC || format == Format2.DEGMINSEC_STEADY_LENGTH) {
			sb.append(minutesFormat.format(abs(minutes.toInt())))
			sb.append('\'')
			if (format == Format2.DEGMINSEC) {
				sb.append(decimalSecondsFormat.format(abs(seconds)))
			} else {
				sb.append(secondsFormat.format(abs(seconds)))
			}
			sb.append('"')
		} else if (format == Format2.DEGMIN) {
			sb.append(decimalMinutesFormat.format(abs(minutes)))
			sb.append('\'')
		}
	}

	/**
	 * Format latitude
	 * @param format Format of DMS string
	 * @return Formatted latitude string
	 */
	fun formatLatitude(format: Format2): String {
		val sb = StringBuilder()
		appendDms(sb, format)
		sb.append(if (sign < 0) "S" else "N")
		return sb.toString()
	}

	/**
	 * Format longitude
	 * @param format Format of DMS string
	 * @return Formatted longitude
	 */
	fun formatLongitude(format: Format2): String {
		val sb = StringBuilder()
		appendDms(sb, format)
		sb.append(if (sign < 0) "W" else "E")
		return sb.toString()
	}

	private fun normalize() {
		if (normalized) {
			var prec: Double = RangeHelper.roundTo(seconds, precision)
			// Rounding first stops "60" appearing: 59.96 seconds rounds to 60.0, becoming 0.0
			// seconds and one more minute.
			if (prec >= 60) {
				seconds = RangeHelper.roundTo(prec % 60, precision)
				minutes = minutes.toInt() + 1.0
			}
			// Only a whole 60 minutes carries: 59.9988' stays 59' (59.999' as decimal minutes).
			if (minutes >= 60) {
				minutes -= 60
				degrees += 1
			}
		}
	}

	fun setDecimalDegrees(dd: Double) {
		// Only the stored decimal value is rounded to six places; the DMS parts use unrounded dd.
		this.decimalDegrees = RangeHelper.roundTo(dd, 6)
		// toInt truncates toward zero and the magnitude is kept, so -12.5 gives degrees 12 and
		// sign -1. Minutes then 30.0, seconds 0.0.
		this.degrees = abs(dd.toInt())
		this.sign = if (dd >= 0) 1 else -1
		this.minutes =
			(abs(dd) - degrees) * 60
		this.seconds = ((
				minutes
				) - minutes.toInt()) * 60
		normalize()
	}

	private fun setDms(
		tdegrees: Int,
		tminutes: Double,
		tseconds: Double
	) {
		// The sign comes only from the degrees argument, so with 0 degrees the angle is always
		// positive. Minutes and seconds are taken as magnitudes.
		this.sign =
			if (tdegrees >= 0) 1 else -1
		degrees = tdegrees
		minutes = tminutes
		seconds = tseconds
		// Degrees may be negative here, unlike setDecimalDegrees. No normalization is applied.
		// Example: 12, 30, 36 gives 12 + 30.6/60 = 12.51.
		decimalDegrees = sign * (abs(degrees) + (minutes + (seconds / 60)) / 60)
	}

	companion object FACTORY {
		/**
		 * These formats follow the default locale, so the decimal separator may be a comma. They
		 * are shared by all instances.
		 */
		private val decimalDegreesFormat = DecimalFormat("##.0000")
		private val degreesFormat = DecimalFormat("###")
		/**
		 * Pads to two digits, e.g. 5 becomes "05".
		 */
		private val minutesFormat = DecimalFormat("00.###")
		private val decimalMinutesFormat = DecimalFormat("0.000")
		private val decimalSecondsFormat = DecimalFormat("0.#")
		/**
		 * Fixed width, e.g. 7.5 becomes "07.50".
		 */
		private val secondsFormat = DecimalFormat("00.00")
		/**
		 * Parse string in DMS format
		 * @param angle angle to parse
		 * @return Angle instance parsed from DMS-String
		 */
		fun parseDms(angle: String): Angle {
			var gr = 0
			var min = 0.0
			var sec = 0.0
			var hasg = 0
			var hasm = 0
			var hass = 0
			val tcla = angle.trim().lowercase()
			var sign = 1
			// A "w" or "s" anywhere in the text makes the angle negative.
			if (tcla.indexOf('w') != -1 || tcla.indexOf('s') != -1) {
				sign = -1
			}
			AppLog.debug("sign: $sign tcla: $tcla")
			// Any character other than digits, comma, period or sign splits fields, so 12°30'15"N
			// gives 12, 30 and 15.
			val dls = angle.split(Regex("[^0-9,.\\-+]"))
					.dropLastWhile { it.isEmpty() }.toTypedArray()
			for (i in dls.indices) {
				if (dls[i].trim().length > 0) {
					if (hasg == 0) {
						// Degrees must be an integer; "12.5" throws NumberFormatException. Missing
						// fields stay 0 and fields after the third are ignored.
						gr = dls[i].toInt()
						hasg = 1
					} else if (hasm == 0) {
						min = dls[i].replace(',', '.').toDouble()
						hasm = 1
					} else if (hass == 0) {
						sec = dls[i].replace(',', '.').toDouble()
						hass = 1
					}
				}
			}
			return Angle((
					sign * gr
					), min, sec).also {
				if (gr == 0 && sign < 0) {
					it.sign = -1
					it.decimalDegrees = -it.decimalDegrees
				}
			}
		}

		/**
		 * Parse Angle in Decimal Format
		 * @param decimal angle in decimal format
		 * @return Angle instance parsed
		 */
		fun parseDecimal(decimal: String): Angle = Angle(
				decimal
						.replace(',', '.')
						.toDouble()
		)
	}
}
