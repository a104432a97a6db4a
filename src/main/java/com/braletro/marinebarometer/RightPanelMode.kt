package com.braletro.marinebarometer

/**
 * Content shown in the right panel.
 */
internal enum class RightPanelMode {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal and compareTo results.
     */
    CLOCK,
    TIDE_CLOCK,
    ALTIMETER,
    GRAPH,
    LOG
}
