/*
 * Turns a current sea-level pressure and an optional earlier one into a category and a trend;
 * buildStatus computes the change, passes it with the span in hours to the two classifiers, and
 * packs everything into a WeatherStatus.
 */
package com.braletro.marinebarometer

/**
 * Weather category and trend derived from sea-level-corrected pressure.
 */
object WeatherInterpretation {
    /**
     * Comparison spans shorter than this report COLLECTING whatever the change.
     */
    private const val TREND_MIN_HOURS = 0.75f
    private const val RAPID_FALL_DELTA_MB = -3.0f
    private const val FALLING_DELTA_MB = -1.0f
    private const val RISING_DELTA_MB = 1.0f

    private const val STORMY_MAX_MB = 982.0f
    private const val RAIN_MAX_MB = 1000.0f
    private const val CHANGE_MAX_MB = 1023.0f
    private const val FAIR_MAX_MB = 1033.0f

    /**
     * Each upper bound is exclusive, so exactly 1000.0 mb is CHANGE, not RAIN.
     */
    fun classifyCategory(seaLevelPressureMb: Float): WeatherCategory {
        return when {
            seaLevelPressureMb < STORMY_MAX_MB -> WeatherCategory.STORMY
            seaLevelPressureMb < RAIN_MAX_MB -> WeatherCategory.RAIN
            seaLevelPressureMb < CHANGE_MAX_MB -> WeatherCategory.CHANGE
            seaLevelPressureMb < FAIR_MAX_MB -> WeatherCategory.FAIR
            else -> WeatherCategory.VERY_FAIR
        }
    }

    /**
     * Boundaries: -3.0 is RAPID_FALL, -1.5 is FALLING, -1.0 and +1.0 are both STABLE, +1.2 is
     * RISING.
     */
    fun classifyTrend(deltaMb: Float?, hours: Float?): PressureTrend {
        if (deltaMb == null || hours == null || hours < TREND_MIN_HOURS) {
            return PressureTrend.COLLECTING
        }

        return when {
            deltaMb <= RAPID_FALL_DELTA_MB -> PressureTrend.RAPID_FALL
            deltaMb < FALLING_DELTA_MB -> PressureTrend.FALLING
            deltaMb <= RISING_DELTA_MB -> PressureTrend.STABLE
            else -> PressureTrend.RISING
        }
    }

    fun buildStatus(
        currentSeaLevelPressureMb: Float,
        comparisonSeaLevelPressureMb: Float?,
        comparisonHours: Float?
    ): WeatherStatus {
        // Change is current minus earlier, so falling pressure is negative; e.g. 1010 now against
        // 1013 gives -3.0, a RAPID_FALL when the readings are at least 0.75 hours apart.
        val deltaMb = comparisonSeaLevelPressureMb?.let { currentSeaLevelPressureMb - it }

        return WeatherStatus(
            category = classifyCategory(currentSeaLevelPressureMb),
            trend = classifyTrend(deltaMb, comparisonHours),
            seaLevelPressureMb = currentSeaLevelPressureMb,
            pressureChange3h = deltaMb,
            historyHoursUsed = comparisonHours
        )
    }
}

/**
 * The change and the hours it spans are null until a comparison snapshot exists.
 */
data class WeatherStatus(
    val category: WeatherCategory,
    val trend: PressureTrend,
    val seaLevelPressureMb: Float,
    val pressureChange3h: Float?,
    val historyHoursUsed: Float?
)
