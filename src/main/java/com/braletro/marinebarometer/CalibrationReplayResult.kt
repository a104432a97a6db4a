/*
 * Outcome of a calibration replay: every step taken, plus the final slope, intercept, offset and
 * applied-point count.
 */
package com.braletro.marinebarometer

data class CalibrationReplayResult(
    val steps: List<CalibrationReplayStep>,
    val finalSlopeA: Float,
    val finalInterceptB: Float,
    val finalLocalOffsetHpa: Float,
    val appliedPointCount: Int
)
