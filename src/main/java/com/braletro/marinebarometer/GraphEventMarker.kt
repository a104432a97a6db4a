/*
 * String constants for graph event markers, stored and compared as plain strings rather than as an
 * enum.
 */
package com.braletro.marinebarometer

object GraphEventMarker {
    const val NONE = "NONE"
    const val REFERENCE_ELEVATION = "REFERENCE_ELEVATION"
    const val CALIBRATION = "CALIBRATION"
    const val PAUSE = "PAUSE"
    const val RESUME = "RESUME"
}
