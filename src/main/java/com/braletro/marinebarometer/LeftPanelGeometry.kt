/*
 * Groups four RectDp areas: dial, weather, menu and units; the class is private, so only this file
 * can use it.
 */
package com.braletro.marinebarometer

private data class LeftPanelGeometry(
    val dialRect: RectDp,
    val weatherRect: RectDp,
    val menuRect: RectDp,
    val unitsRect: RectDp
)
