package com.braletro.marinebarometer

/**
 * As a data class, two axes are equal only when all five fields match.
 */
private data class PressureAxis(
val minValue: Float,
val midValue: Float,
val maxValue: Float,
val labelDecimals: Int,
val unitLabel: String
)
