/*
 * Result of AltimeterReferenceModel.resolve: the chosen reference, its QNH and QFE inputs, and
 * status text.
 */
package com.braletro.marinebarometer

data class AltimeterReferenceState(
    val mode: AltimeterMode,
    val linkState: AltimeterLinkState,
    val effectiveReferenceMb: Float,
    val qnhSourceMb: Float,
    val qfeReferenceMb: Float,
    val statusText: String
)
