/*
 * Weather bands ordered from lowest to highest sea-level pressure.
 */
package com.braletro.marinebarometer

enum class WeatherCategory {
    STORMY,
    RAIN,
    CHANGE,
    FAIR,
    VERY_FAIR
}
