/*
 * Computes the distance between two latitude/longitude pairs, and the point reached from a start
 * at a given distance and bearing. An abstract base holds three interchangeable implementations:
 * one on Android's Location, a spherical Haversine model and an iterative ellipsoidal Vincenty
 * model. The GeoPoint2 overloads in the base only unpack coordinates and delegate to the abstract
 * Double versions. The Haversine and Vincenty destination methods write into the caller's reuse
 * point and return that same object, so a result that must be kept needs its own instance.
 * Ellipsoid supplies the axis and flattening values that the Vincenty destination routine reads.
 */
package R

import android.location.Location
import geo.GeoPoint
import geo.GeoPoint2
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

abstract class DistanceCalculator {
    /**
     * Coordinates are in degrees, and each implementation shown returns metres.
     */
    abstract fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double
    /**
     * The bearing is in degrees with 0 pointing north and 90 east, as the sin and cos terms in the
     * formulas below use it.
     */
    abstract fun destinationPoint(lat: Double, lng: Double, distanceMeters: Double, bearingDeg: Double, reuse: GeoPoint): GeoPoint

    fun distance(start: GeoPoint2, end: GeoPoint2): Double {
        return distance(start.latitude, start.longitude, end.latitude, end.longitude)
    }
    fun destination(start: GeoPoint2, distanceMeters: Double, bearingDeg: Double, reuse: GeoPoint): GeoPoint {
        return destinationPoint(start.latitude, start.longitude, distanceMeters, bearingDeg, reuse)
    }

    class AndroidDistanceCalculator : DistanceCalculator() {

        /**
         * Both Location objects are created once and overwritten on every distance call, so
         * concurrent calls on one instance share them.
         */
        private val startLocation = Location("")
        private val endLocation = Location("")


        override fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {

            startLocation.latitude = lat1
            startLocation.longitude = lng1
            endLocation.latitude = lat2
            endLocation.longitude = lng2

            // distanceTo returns a Float, so the result has only single precision before it is
            // widened to Double.
            return startLocation.distanceTo(endLocation).toDouble()
        }

        override fun destinationPoint(
            lat: Double,
            lng: Double,
            distanceMeters: Double,
            bearingDeg: Double,
            reuse: GeoPoint
        ): GeoPoint {
            TODO("not implemented")
        }


    }


    /**Uses the Haversine formulae instead of Vincenty's formulae, so no iteration is needed. Vincenty's formulae are accurate to about a millimetre, the Haversine formulae to about 3 m.  */
    class HaversineCalculator : DistanceCalculator() {

        /**
         * The spherical great-circle distance is a = sin²(dLat/2) +
         * cos(lat1)·cos(lat2)·sin²(dLon/2), then c = 2·atan2(√a, √(1−a)) and d = R·c. For two
         * equator points 1° apart, a ≈ 7.6152e-5, c ≈ 0.0174533 rad and d ≈ 111,319.5 m.
         */
        override fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            // Sphere radius in metres; the result scales linearly with it.
            val R = 6378140.0 //meter
            // The abs calls do not change the result, because only the squared sines of the
            // half-angles are used.
            val dLon = Math.abs(Math.toRadians(lng2 - lng1))
            val lat1Rads = Math.toRadians(lat1)
            val lat2Rads = Math.toRadians(lat2)
            val dLat = Math.abs(Math.toRadians(lat2 - lat1))
            val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1Rads) * cos(lat2Rads) * sin(dLon / 2) * sin(dLon / 2)
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            val d = R * c
            return d //meter
        }
        override fun destinationPoint(
            lat: Double,
            lng: Double,
            distanceMeters: Double,
            bearingDeg: Double,
            reuse: GeoPoint
        ): GeoPoint {
            val R = 6378140.0 //meter

            // Convert to radians
            val lat1 = Math.toRadians(lat)
            val lon1 = Math.toRadians(lng)
            val bearing = Math.toRadians(bearingDeg)
            // Distance as an angle at the sphere's centre in radians; 111,319.5 m / 6,378,140 m ≈
            // 0.01745 rad, about 1°.
            val angularDistance = distanceMeters / R

            val sinLat1 = sin(lat1)
            val cosLat1 = cos(lat1)

            // Spherical forward formula for the end latitude. For a start at (0, 0) with bearing
            // 90, cos(bearing) is about 0, so lat2 = asin(0) = 0.
            val lat2 = Math.asin(sinLat1 * cos(angularDistance) + cosLat1 * sin(angularDistance) * Math.cos(bearing))
            // Continuing that example, atan2(1·sin δ·1, cos δ − 0) = δ, so the longitude moves by
            // 1° and the result is (0, 1).
            val lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * cosLat1,
                Math.cos(angularDistance) - sinLat1 * Math.sin(lat2))
            // The radians are converted back to degrees and stored in reuse, replacing its
            // previous coordinates.
            reuse.set(Math.toDegrees(lat2), Math.toDegrees(lon2))
            return reuse
        }


    }


    /**
     * The distance comes from the inverse problem with fixed WGS84 constants, and the destination
     * from the direct problem through Ellipsoid.wgs84.
     */
    open class VincentyCalculator : DistanceCalculator() {

        /**Vincenty's formulae owe exactness to iterative convergence*/
        class InverseResult(var distance: Double, var initialBearing: Double, var finalBearing: Double)

        /**
         * Runs the full inverse solution and drops the two bearings.
         */
        override fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            return computeInverse(lat1, lng1, lat2, lng2).distance
        }

        override fun destinationPoint(
            lat: Double,
            lng: Double,
            distanceMeters: Double,
            bearingDeg: Double,
            reuse: GeoPoint
        ): GeoPoint {
            // The ellipsoid is always WGS84 here and cannot be passed in.
            val ellipsoid = Ellipsoid.wgs84
            computeDestinationInto(ellipsoid, lat, lng, bearingDeg, distanceMeters, reuse)
            return reuse
        }


        fun computeInverse(lat1: Double, lng1: Double, lat2: Double, lng2: Double): InverseResult {
            val longitude1 = Math.toRadians(lng1)
            val longitude2 = Math.toRadians(lng2)
            val latitude1 = Math.toRadians(lat1)
            val latitude2 = Math.toRadians(lat2)

            // WGS84 axes and flattening
            val a = 6378137.0
            // These axes and flattening are hard-coded, so computeInverse does not follow
            // Ellipsoid.wgs84.
            val b = 6356752.314245
            val f = 0.0033528106647474805
            val L = longitude2 - longitude1
            // Reduced latitudes come from tan U = (1−f)·tan φ, with cos and sin derived from tan
            // so that no extra atan call is needed.
            val tanU1 = (1 - f) * Math.tan(latitude1)
            val cosU1 = 1 / Math.sqrt(1.0 + tanU1 * tanU1)
            val sinU1 = tanU1 * cosU1
            val tanU2 = (1 - f) * Math.tan(latitude2)
            val cosU2 = 1 / Math.sqrt(1.0 + tanU2 * tanU2)
            val sinU2 = tanU2 * cosU2
            // lambda starts as the plain longitude difference L and is refined until it settles.
            var lambda = L
            var lambdaP: Double
            // A loop that converges exits through the short-circuit without decrementing.
            // Otherwise each pass decrements, so after 100 passes without convergence iterLimit
            // reaches 0 and the check below throws.
            var iterLimit = 100.0
            var sinLambda = 0.0
            var cosLambda = 0.0
            var sinSigma = 0.0
            var cosSigma = 0.0
            var sigma = 0.0
            var sinAlpha = 0.0
            var cosSqAlpha = 0.0
            var cos2SigmaM = 0.0
            var C: Double
            do {
                sinLambda = Math.sin(lambda)
                cosLambda = Math.cos(lambda)
                sinSigma = Math.sqrt(cosU2 * sinLambda * (cosU2 * sinLambda) + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda))
                // A zero sin σ means the points coincide, so a zero distance and zero bearings are
                // returned before any division by sinSigma.
                if (sinSigma == 0.0) return InverseResult(0.0, 0.0, 0.0) // co-incident points
                cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda
                sigma = Math.atan2(sinSigma, cosSigma)
                sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma
                cosSqAlpha = 1.0 - sinAlpha * sinAlpha
                cos2SigmaM = cosSigma - 2.0 * sinU1 * sinU2 / cosSqAlpha
                // On a line along the equator cosSqAlpha is 0, and the division yields NaN, which
                // is replaced by 0.
                if (java.lang.Double.isNaN(cos2SigmaM)) cos2SigmaM = 0.0 // equatorial line: cosSqAlpha=0
                C = f / 16.0 * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha))
                lambdaP = lambda
                // This is the new estimate of lambda; the while condition compares it with lambdaP
                // from the previous pass.
                lambda = L + (1.0 - C) * f * sinAlpha * (sigma +
                    C * sinSigma * (cos2SigmaM + C * cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)))
            } while (Math.abs(lambda - lambdaP) > 1e-12 && --iterLimit > 0)
            if (iterLimit == 0.0) throw IllegalStateException("Formula failed to converge")
            // uSq feeds the series coefficients A and B, which turn the angle sigma on the
            // auxiliary sphere into a length on the ellipsoid.
            val uSq = cosSqAlpha * (a * a - b * b) / (b * b)
            val A = 1.0 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))
            val B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))
            val deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) -
                (B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM))))
            // The geodesic length in metres is the minor axis times A times the corrected angle
            // (sigma − deltaSigma).
            val s = b * A * (sigma - deltaSigma)
            val radians360 = Math.PI * 2
            // Adding 2π and taking the remainder maps atan2's −π..π into 0..2π; for example −π/2
            // becomes 3π/2, which is 270°.
            val bearing1 = (Math.atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) + radians360) % radians360
            val bearing2 = (Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda) + radians360) % radians360
            return InverseResult(s, Math.toDegrees(bearing1), Math.toDegrees(bearing2))
        }

        /**
         * Unpacks both points for computeInverse, keeping the bearings that the base distance
         * overload drops.
         */
        fun computeInverseBetween(start: GeoPoint2, end: GeoPoint2): InverseResult {
            return computeInverse(start.latitude, start.longitude, end.latitude, end.longitude)
        }



        /**
         * Solves the direct problem. From the start, the bearing and the ellipsoid, it iterates
         * the angular distance sigma, then derives the end latitude, the longitude offset and the
         * final bearing, and writes them into reuse.
         */
        private fun computeDestinationInto(
            ellipsoid: Ellipsoid,
            lat1: Double,
            lng1: Double,
            bearingDeg: Double,
            distanceMeters: Double,
            reuse: GeoPoint
        ) {
            // Extract ellipsoid parameters
            val a = ellipsoid.semiMajorAxis
            val b = ellipsoid.semiMinorAxis
            val bSq = b * b
            val f = ellipsoid.flattening

            // Convert to radians
            val phi1 = Math.toRadians(lat1)
            val alpha1 = Math.toRadians(bearingDeg)
            val cosAlpha1 = Math.cos(alpha1)
            val sinAlpha1 = Math.sin(alpha1)

            // Reduced latitude
            val oneMinusF = 1.0 - f
            val tanU1 = oneMinusF * Math.tan(phi1)
            val cosU1 = 1.0 / Math.sqrt(1.0 + tanU1 * tanU1)
            val sinU1 = tanU1 * cosU1

            // Angular distance in the spheroid
            val sigma1 = Math.atan2(tanU1, cosAlpha1)
            // The bearing of the geodesic where it crosses the equator; it stays constant along
            // the whole line.
            val sinAlpha = cosU1 * sinAlpha1
            val cosSqAlpha = 1.0 - sinAlpha * sinAlpha

            val uSq = cosSqAlpha * (a * a - bSq) / bSq

            // First iteration initialization
            var try1 = distanceMeters / (b * (1.0 + (uSq / 16384.0) * (4096.0 + uSq * (-768.0 + uSq * (320.0 - 175.0 * uSq)))))
            // try1 is the first estimate of sigma, the distance divided by the minor axis times A.
            // b1 is the coefficient B. Both depend only on uSq, so they stay fixed across
            // iterations.
            var b1 =
                (uSq / 1024.0) * (256.0 + uSq * (-128.0 + uSq * (74.0 - 47.0 * uSq)))
            var sigma = try1
            var sinSigma: Double
            var cosSigma: Double
            var cos2SigmaM: Double
            var cosSqSigmaM = 0.0

            // The loop exits only once two successive sigma values differ by less than 1e-13.
            do {
                cos2SigmaM = Math.cos(2.0 * sigma1 + sigma)
                cosSqSigmaM = cos2SigmaM * cos2SigmaM
                sinSigma = Math.sin(sigma)
                cosSigma = Math.cos(sigma)

                val deltaSigma = b1 * sinSigma *
                    (cos2SigmaM + (b1 / 4.0) *
                        (cosSigma * (-1.0 + 2.0 * cosSqSigmaM) -
                            (b1 / 6.0) * cos2SigmaM * (-3.0 + 4.0 * sinSigma * sinSigma) * (-3.0 + 4.0 * cosSqSigmaM)))

                val previousSigma = sigma
                // Each pass adds to the first estimate a correction computed from the current
                // sigma.
                sigma = try1 + deltaSigma

                if (Math.abs(sigma - previousSigma) < 1e-13) break

            } while (true)

            // Final computations after convergence
            cos2SigmaM = Math.cos(2.0 * sigma1 + sigma)
            // Inside the loop these values were computed from sigma before its last update, so
            // they are recomputed here from the converged sigma.
            cosSqSigmaM = cos2SigmaM * cos2SigmaM
            cosSigma = Math.cos(sigma)
            sinSigma = Math.sin(sigma)

            val sinU1var =
                sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1

            val tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1
            // The end latitude is found with atan2, so no asin is needed, and multiplying by (1 −
            // f) converts the reduced latitude back to a geodetic one.
            val phi2 = Math.atan2(sinU1var, Math.sqrt(sinAlpha * sinAlpha + tmp * tmp) * oneMinusF)
            val lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1)

            val cVal = (f / 16.0) * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha))
            // lambda is the longitude difference on the auxiliary sphere; subtracting the
            // C-weighted term gives the difference on the ellipsoid.
            val lam0 = lambda -
                (1.0 - cVal) * f * sinAlpha *
                (sigma + cVal * sinSigma *
                    (cos2SigmaM + cVal * cosSigma * (-1.0 + 2.0 * cosSqSigmaM)))

            // This is the geodesic's bearing at the end point in radians, within −π..π, not
            // normalised to 0..2π.
            val endBearing = Math.atan2(sinAlpha, -sinU1 * sinSigma + cosU1 * cosSigma * cosAlpha1)


            val outLat = Math.toDegrees(phi2)
            // lam0 is an offset in radians added to the start longitude, and the sum is not
            // wrapped into −180..180.
            val outLng = lng1 + Math.toDegrees(lam0)
            // The final bearing is stored as a degree string under the key "endBearing", alongside
            // the coordinates.
            reuse.setAttribute("endBearing", Math.toDegrees(endBearing).toString())
            reuse.set(outLat, outLng)

        }


    }

    /**
     * Holds the ellipsoid's semi-axes in metres, its flattening and the inverse flattening.
     */
    class Ellipsoid(val semiMajorAxis: Double,
                    val semiMinorAxis: Double,
                    val flattening: Double,
                    val inverseFlattening: Double) {

        companion object EllipsoidFactory {
            /**
             * Built once when the companion object is initialised; the wgs84 getter returns this
             * same instance each time.
             */
            private val wgs84Instance = fromInverseFlattening(6378137.0, 298.257223563)

            fun fromInverseFlattening(semiMajorAxis: Double, inverseFlattening: Double): Ellipsoid {
                // For a = 6,378,137 and 1/f = 298.257223563, f ≈ 0.0033528107 and b = (1−f)·a ≈
                // 6,356,752.314 m.
                val f = 1.0 / inverseFlattening
                val b = (1.0 - f) * semiMajorAxis
                return Ellipsoid(semiMajorAxis, b, f, inverseFlattening)
            }

            val wgs84: Ellipsoid
                get() = wgs84Instance
        }
    }
}
