/*
 * Holds one immutable record of a pressure reading: the raw, filtered, corrected and sea-level
 * values, with the calibration, altimeter, quality and reference-location settings in force when
 * it was taken.
 */
package com.braletro.marinebarometer

/**
 * Omitted altimeter pressures copy altimeterSettingMb, the candidate sea-level value copies
 * seaLevelPressureMb, and the location context is built from referenceElevationFt. These defaults
 * apply only at construction; copy() keeps the stored values even if the source field changes.
 * Quality defaults to accepted, not limited or rejected, with zero counts.
 */
data class PressureSnapshot(
    val timestampMs: Long,
    val altimeterAltitudeFt: Double,
    val rawPressureMb: Float,
    val filteredPressureMb: Float,
    val correctedPressureMb: Float,
    val seaLevelPressureMb: Float,
    val calibrationSlopeA: Float,
    val calibrationInterceptMb: Float,
    val referenceElevationFt: Double,
    val altimeterSettingMb: Float,
    val altimeterMode: AltimeterMode = AltimeterMode.QNH,
    val altimeterLinkState: AltimeterLinkState = AltimeterLinkState.UNLINKED,
    val altimeterReferencePressureMb: Float = altimeterSettingMb,
    val altimeterQnhSourceMb: Float = altimeterSettingMb,
    val altimeterQfeReferenceMb: Float = altimeterSettingMb,
    val sensorAvailable: Boolean,
    val appVersion: String,
    val movingAveragePressureMb: Float,
    val movingAverageSeaLevelPressureMb: Float,
    val candidateSeaLevelPressureMb: Float = seaLevelPressureMb,
    val pressureQualityStatus: String = "#N/A",
    val pressureQualityRejectedCount: Int = 0,
    val pressureQualityLimitedCount: Int = 0,
    val pressureQualityAccepted: Boolean = true,
    val pressureQualityLimited: Boolean = false,
    val pressureQualityRejected: Boolean = false,
    val referenceLocationContext: ReferenceLocationContext = ReferenceLocationContext.manual(referenceElevationFt)
)
