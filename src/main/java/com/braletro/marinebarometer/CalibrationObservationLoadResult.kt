/*
 * Reference points plus observation counts; private, so visible only within its file.
 */
package com.braletro.marinebarometer

private data class CalibrationObservationLoadResult(
    val points: List<CalibrationReferencePoint>,
    val sourceObservationCount: Int,
    val unusableObservationCount: Int,
    val rebuiltFrom: String,
)
