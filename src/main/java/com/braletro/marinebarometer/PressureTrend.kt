/*
 * Names five pressure trend states, from RAPID_FALL through RISING, plus COLLECTING.
 */
package com.braletro.marinebarometer

enum class PressureTrend {
    RAPID_FALL,
    FALLING,
    STABLE,
    RISING,
    COLLECTING
}
