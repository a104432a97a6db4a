/*
 * Holds one timestamped sea-level pressure reading with an accepted flag and a note.
 */
package com.braletro.marinebarometer

data class PressureTrendPoint(
    val timestampMs: Long,
    val seaLevelPressureMb: Float,
    val accepted: Boolean = true,
    val note: String = ""
)
