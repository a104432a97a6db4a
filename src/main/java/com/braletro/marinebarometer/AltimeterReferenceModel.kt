/*
 * Turns the chosen altimeter mode, link state and raw pressures into one AltimeterReferenceState.
 * resolve first forces QNE to unlinked standard pressure. It then checks the QNH source and the
 * manual reference with sanitizePressure and derives QFE from the checked QNH and the reference
 * elevation via Atmosphere. Finally it picks the effective reference and the status text from the
 * same ordered conditions. The object holds no state, so each result depends only on the
 * arguments.
 */
package com.braletro.marinebarometer

object AltimeterReferenceModel {

    private const val DEFAULT_QNH_MB = 1013.25f
    private const val MIN_PLAUSIBLE_PRESSURE_MB = 500f
    private const val MAX_PLAUSIBLE_PRESSURE_MB = 1100f

    fun resolve(
        mode: AltimeterMode,
        linkState: AltimeterLinkState,
        manualReferenceMb: Float,
        qnhSourceMb: Float,
        referenceElevationFt: Double
    ): AltimeterReferenceState {
        val safeLink = if (mode == AltimeterMode.QNE) {
            // QNE is always resolved as unlinked, whatever link state is passed in.
            AltimeterLinkState.UNLINKED
        } else {
            linkState
        }
        // QNE ignores the passed QNH source; otherwise a NaN, infinite or out-of-range source,
        // such as 2000 mb, becomes 1013.25.
        val safeQnh =
            if (mode == AltimeterMode.QNE) {
                DEFAULT_QNH_MB
            } else {
                sanitizePressure(qnhSourceMb, DEFAULT_QNH_MB)
            }
        // An implausible manual value falls back to the checked QNH, not to 1013.25, so an
        // unlinked 450 mb with a QNH source of 1020 yields 1020.
        val safeManual =
            if (mode == AltimeterMode.QNE) {
                DEFAULT_QNH_MB
            } else {
                sanitizePressure(manualReferenceMb, safeQnh)
            }
        // Computed for every mode; at 0 ft elevation it equals safeQnh, and in QNE it is 1013.25
        // reduced to the reference elevation.
        val qfe = Atmosphere.stationPressureFromSeaLevel(safeQnh, referenceElevationFt)

        // QNE is the standard-pressure datum and is intentionally unlinked.
        // It does not become numerically QNH or QFE.
        val effective =
            when {
                mode == AltimeterMode.QNE -> DEFAULT_QNH_MB
                safeLink == AltimeterLinkState.LINKED && mode == AltimeterMode.QFE -> qfe
                safeLink == AltimeterLinkState.LINKED && mode == AltimeterMode.QNH -> safeQnh
                else -> safeManual
            }

        // Branches follow the same order as effective, so the text matches the value chosen; QNE
        // is tested first.
        val status =
            when {
                mode == AltimeterMode.QNE ->
                    "QNE Unlinked standard pressure"
                safeLink == AltimeterLinkState.LINKED && mode == AltimeterMode.QFE ->
                    "QFE Linked from live Marine Barometer pressure and reference elevation"
                safeLink == AltimeterLinkState.LINKED && mode == AltimeterMode.QNH ->
                    "QNH Linked from live Marine Barometer pressure"
                mode == AltimeterMode.QFE ->
                    "QFE Unlinked user reference"
                else ->
                    "QNH Unlinked user reference"
            }

        return AltimeterReferenceState(
            mode = mode,
            linkState = safeLink,
            effectiveReferenceMb = effective,
            qnhSourceMb = safeQnh,
            qfeReferenceMb = qfe,
            statusText = status
        )
    }

    /**
     * The range is inclusive, so exactly 500 or 1100 mb passes through unchanged.
     */
    private fun sanitizePressure(value: Float, fallback: Float): Float {
        if (!value.isFinite()) return fallback
        if (value !in MIN_PLAUSIBLE_PRESSURE_MB..MAX_PLAUSIBLE_PRESSURE_MB) return fallback
        return value
    }
}
