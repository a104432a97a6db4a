/*
 * Converts between millibars and inches of mercury, and between station pressure, sea-level
 * pressure and altitude in feet, working in metres and doubles. Pressures are clamped to a tiny
 * positive floor before dividing or raising to a power, so zero or negative input gives a finite
 * result. requiredSensorOffsetMb uses stationPressureFromSeaLevel to find the millibar correction
 * that makes a raw reading match a known reference.
 */
package com.braletro.marinebarometer

import kotlin.math.pow

/**
 * Standard-atmosphere helpers used consistently across the app.
 *
 * Sea-level pressure from station pressure:
 *   P0 = P_station * (1 - 2.25577E-05 * h_m)^-5.25588
 */
object Atmosphere {
    private const val MB_PER_INHG = 33.8639f
    private const val MIN_VALID_PRESSURE_MB = 1e-6
    private const val FEET_PER_METER = 3.28084
    private const val ALTITUDE_EXPONENT = 0.19029495718

    /**
     * 1013.25 mb gives about 29.92 inHg.
     */
    fun mbToInHg(mb: Float): Float = mb / MB_PER_INHG

    fun inHgToMb(inHg: Float): Float = inHg * MB_PER_INHG

    fun pressureToAltitudeFt(stationPressureMb: Float, seaLevelPressureMb: Float): Double {
        val station = stationPressureMb.toDouble().coerceAtLeast(MIN_VALID_PRESSURE_MB)
        val seaLevel = seaLevelPressureMb.toDouble().coerceAtLeast(MIN_VALID_PRESSURE_MB)
        // Equal station and sea-level pressures give 0 ft; a lower station pressure gives a
        // positive altitude.
        val altitudeM = 44330.0 * (1.0 - (station / seaLevel).pow(ALTITUDE_EXPONENT))
        return altitudeM * FEET_PER_METER
    }

    fun seaLevelPressureFromStation(stationPressureMb: Float, altitudeFt: Double): Float {
        val station = stationPressureMb.toDouble().coerceAtLeast(MIN_VALID_PRESSURE_MB)
        val altitudeM = altitudeFt / FEET_PER_METER
        val k = 2.25577e-5
        val exponent = 5.25588
        // Clamped because the factor reaches zero or below past about 44,330 m, where pow would
        // give infinity or NaN.
        val factor = (1.0 - (k * altitudeM)).coerceAtLeast(MIN_VALID_PRESSURE_MB)
        return (station / factor.pow(exponent)).toFloat()
    }

    fun stationPressureFromSeaLevel(seaLevelPressureMb: Float, altitudeFt: Double): Float {
        val seaLevel = seaLevelPressureMb.toDouble().coerceAtLeast(MIN_VALID_PRESSURE_MB)
        val altitudeM = altitudeFt / FEET_PER_METER
        // At 0 ft this returns the sea-level value unchanged; a negative altitude gives more than
        // sea level.
        return (seaLevel * (1.0 - (altitudeM / 44330.0)).coerceAtLeast(MIN_VALID_PRESSURE_MB).pow(5.255)).toFloat()
    }

    fun requiredSensorOffsetMb(
        rawSensorPressureMb: Float,
        referenceSeaLevelPressureMb: Float,
        referenceAltitudeFt: Double
    ): Float {
        val referenceStationMb = stationPressureFromSeaLevel(referenceSeaLevelPressureMb, referenceAltitudeFt)
        // Positive when the raw sensor reads low: a reference of 1013.25 at 0 ft and a raw reading
        // of 1010 give +3.25.
        return referenceStationMb - rawSensorPressureMb
    }
}
