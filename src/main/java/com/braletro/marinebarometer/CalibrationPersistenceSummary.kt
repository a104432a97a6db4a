/*
 * Snapshot of a stored calibration: model, applied slope and offset, fit quality, point spread and
 * status.
 */
package com.braletro.marinebarometer

/**
 * Fit values are nullable, but the status strings, point count and span are always set.
 */
data class CalibrationPersistenceSummary(
    val timestampMs: Long,
    val sensorSummary: String,
    val calibrationModel: String,
    val appliedSlopeM: Float?,
    val appliedLocalOffsetHpa: Float?,
    val pivotStationPressureHpa: Float?,
    val effectiveAbsoluteInterceptHpa: Float?,
    val rSquared: Double?,
    val rmsResidualHpa: Double?,
    val rSquaredGuardStatus: String,
    val pointCount: Int,
    val pressureSpanHpa: Float,
    val distinctPressureLevelCount: Int?,
    val status: String,
)
