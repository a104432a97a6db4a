package com.braletro.marinebarometer

/**
 * hoursAgo is a Float, so partial hours such as 1.5 fit.
 */
data class PressureHistoryComparison(
val snapshot: PressureSnapshot,
val hoursAgo: Float
)
