/*
 * Pairs an angle in degrees with a label; visible only inside the module.
 */
package com.braletro.marinebarometer

internal data class BarometerMark(val angleDeg: Float, val label: String)
