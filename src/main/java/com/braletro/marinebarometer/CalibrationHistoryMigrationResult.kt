/*
 * Immutable record of a calibration history migration: status, final slope and intercept, and
 * observation counts.
 */
package com.braletro.marinebarometer

data class CalibrationHistoryMigrationResult(
    val status: String,
    val changed: Boolean,
    val finalSlopeA: Float,
    val finalInterceptB: Float,
    val sourceObservationCount: Int,
    val replayedObservationCount: Int,
    val unusableObservationCount: Int,
    val rebuiltFrom: String,
    val note: String,
)
