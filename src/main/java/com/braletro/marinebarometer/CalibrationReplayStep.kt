/*
 * One replay step: a reference point, the QNH before calibration, the computed result, whether it
 * was applied, and the slope, intercept and offset recorded with it.
 */
package com.braletro.marinebarometer

data class CalibrationReplayStep(
    val point: CalibrationReferencePoint,
    val preCalibrationQnhHpa: Float,
    val result: CalibrationComputeResult,
    val applied: Boolean,
    val appliedSlopeA: Float,
    val appliedInterceptB: Float,
    val appliedLocalOffsetHpa: Float
)
