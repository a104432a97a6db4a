/*
 * Immutable timing record for one sampling wake cycle; only the sampling mode must be supplied.
 */
package com.braletro.marinebarometer

/**
 * Unset fields fall back to sentinels: "#N/A" id, zero wall times, -1 durations and count,
 * Long.MIN_VALUE lateness.
 */
data class SamplingCycleDiagnostics(
    val samplingMode: String,
    val wakeCycleId: String = "#N/A",
    val wakeStartWallMs: Long = 0L,
    val sampleReadyWallMs: Long = 0L,
    val preSleepWallMs: Long = 0L,
    val wakeToSampleMs: Long = -1L,
    val wakeCycleDurationMs: Long = -1L,
    val alarmLatenessMs: Long = Long.MIN_VALUE,
    val sensorCallbacksThisWake: Int = -1
)
