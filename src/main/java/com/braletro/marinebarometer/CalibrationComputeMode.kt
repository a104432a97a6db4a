package com.braletro.marinebarometer

/** How a calibration was computed. */
enum class CalibrationComputeMode {
    /**
     * Declaration order fixes ordinals; reordering changes any ordinal-based comparison.
     */
    OFFSET_ONLY,

    LINEAR_FIT,

    REJECTED
}
