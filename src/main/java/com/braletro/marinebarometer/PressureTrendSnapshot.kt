package com.braletro.marinebarometer

/**
 * One immutable snapshot of the in-app pressure recorder.
 */
data class PressureTrendSnapshot(
    val points: List<PressureTrendPoint>,
    val newestTimestampMs: Long,
    val pointCount: Int,
    val isRecording: Boolean,
    val hasPressureSensor: Boolean,
    val lastStatus: String,
    val rejectedCount: Int
)
