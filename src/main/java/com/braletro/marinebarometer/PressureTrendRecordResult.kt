/*
 * Reports one recording attempt: whether it was captured, its point, acceptance and note.
 */
package com.braletro.marinebarometer

data class PressureTrendRecordResult(
    val captured: Boolean,
    val point: PressureTrendPoint?,
    val accepted: Boolean,
    val note: String
)
