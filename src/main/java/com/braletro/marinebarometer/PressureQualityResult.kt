/*
 * Carries one update decision: output, raw candidate, status text and decision flags.
 */
package com.braletro.marinebarometer

internal data class PressureQualityResult(
    val outputSeaLevelPressureMb: Float,
    val candidateSeaLevelPressureMb: Float,
    val status: String,
    val accepted: Boolean,
    val limited: Boolean,
    val rejected: Boolean
)
