/*
 * Derives edge and center coordinates of a Dp rectangle from its left/top origin and its size.
 */
package com.braletro.marinebarometer

import androidx.compose.ui.unit.Dp

/**
 * Small Dp-rectangle helper used by panel geometry.
 */
internal data class RectDp(
    val left: Dp,
    val top: Dp,
    val width: Dp,
    val height: Dp
) {
    val right: Dp get() = left + width
    val bottom: Dp get() = top + height
    val centerX: Dp get() = left + width / 2
    val centerY: Dp get() = top + height / 2
}
