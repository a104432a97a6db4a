/*
 * Immutable record of one calibration sample, pairing raw and filtered pressure with reference
 * elevation, QNH and target station pressure.
 */
package com.braletro.marinebarometer

data class CalibrationReferencePoint(
    val timestampMs: Long,
    val referenceElevationFt: Double,
    val qnhHpa: Float,
    val rawPressureHpa: Float,
    val filteredPressureHpa: Float,
    val targetStationPressureHpa: Float,
    val deviceId: String,
    val appVersion: String,
    val source: String,
    val status: String,
    val notes: String = ""
)
