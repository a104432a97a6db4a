/*
 * Carries one calibration outcome: fitted slope and intercept, fit statistics, reject and warning
 * flags, and a status message.
 */
package com.braletro.marinebarometer

data class CalibrationComputeResult(
    val mode: CalibrationComputeMode,
    val slopeA: Float,
    val interceptB: Float,
    val pointCount: Int,
    val pressureSpanHpa: Float,
    val rSquared: Double?,
    val rmsResidualHpa: Double?,
    val hardReject: Boolean,
    val softWarning: Boolean,
    val status: String
)
