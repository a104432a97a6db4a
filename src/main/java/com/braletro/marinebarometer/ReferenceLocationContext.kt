/*
 * Holds one reference elevation in both feet and meters, built by converting from whichever unit
 * the caller gives, or as NaN when unknown, and renders both values to one decimal for display.
 */
package com.braletro.marinebarometer

import java.util.Locale

/**
 * Immutable description of the reference location, with its elevation in both feet and meters.
 */
data class ReferenceLocationContext(
    val locationId: String,
    val displayName: String,
    val referenceElevationM: Double,
    val referenceElevationFt: Double,
    val source: String = "manual"
) {
    /**
     * Locale.US keeps a period as the decimal separator, e.g. 10 m stored as 32.8084 ft shows as
     * 32.8 ft / 10.0 m.
     */
    fun displayText(): String {
        return "$displayName — ${String.format(Locale.US, "%.1f ft / %.1f m", referenceElevationFt, referenceElevationM)}"
    }

    companion object {
        private const val FT_PER_M = 3.28084
        private const val MANUAL_LOCATION_ID = "manual"
        private const val MANUAL_LOCATION_NAME = "Manual"

        /**
         * Meters are derived by dividing by FT_PER_M, so 100 ft gives about 30.48 m; source reuses
         * the manual id.
         */
        fun manual(referenceElevationFt: Double): ReferenceLocationContext {
            val referenceElevationM = referenceElevationFt / FT_PER_M
            return ReferenceLocationContext(
                locationId = MANUAL_LOCATION_ID,
                displayName = MANUAL_LOCATION_NAME,
                referenceElevationM = referenceElevationM,
                referenceElevationFt = referenceElevationFt,
                source = MANUAL_LOCATION_ID
            )
        }

        /**
         * Inverse of manual: meters are kept as given and feet are multiplied out.
         */
        fun manualMeters(referenceElevationM: Double): ReferenceLocationContext {
            return ReferenceLocationContext(
                locationId = MANUAL_LOCATION_ID,
                displayName = MANUAL_LOCATION_NAME,
                referenceElevationM = referenceElevationM,
                referenceElevationFt = referenceElevationM * FT_PER_M,
                source = MANUAL_LOCATION_ID
            )
        }

        /**
         * NaN elevations carry through any arithmetic and print as NaN in displayText.
         */
        fun unknown(): ReferenceLocationContext = ReferenceLocationContext(
            locationId = "unknown",
            displayName = "Unknown",
            referenceElevationM = Double.NaN,
            referenceElevationFt = Double.NaN,
            source = "unknown"
        )
    }
}
