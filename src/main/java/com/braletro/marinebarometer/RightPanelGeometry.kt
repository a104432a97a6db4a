package com.braletro.marinebarometer

/**
 * Geometry for the right panel: the dial, set and log regions.
 */
internal data class RightPanelGeometry(
    val dialRect: RectDp,
    val setRect: RectDp,
    val logRect: RectDp
)
