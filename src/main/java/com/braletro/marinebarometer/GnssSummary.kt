/*
 * Holds one satellite snapshot: visible satellites, satellites used in the fix, and constellation
 * names.
 */
package com.braletro.marinebarometer

internal data class GnssSummary(
    val visibleCount: Int,
    val usedInFixCount: Int,
    val constellations: Set<String>
)
