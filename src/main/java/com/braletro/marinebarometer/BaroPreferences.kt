/*
 * Keeps barometer and altimeter settings in a private SharedPreferences file, one key per
 * property, with defaults applied on read. Several getters fall back to another property while
 * their key is missing. An unset altimeter setting follows the sea-level pressure, and an unset
 * QNH source or QFE reference follows the altimeter setting. Every setter writes through apply(),
 * so the new value can be read at once while the disk write happens in the background. restoreInto
 * pushes the stored values into a PressureSensorManager, and saveAltimeterFrom copies the sensor's
 * altimeter fields back.
 */
package com.braletro.marinebarometer

import android.content.Context

class BaroPreferences(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var seaLevelPressureMb: Float
        get() = prefs.getFloat(KEY_SEA_LEVEL_MB, 1013.25f)
        set(value) = prefs.edit().putFloat(KEY_SEA_LEVEL_MB, value).apply()

    /**
     * contains is checked so that, until first written, this reads the current sea-level value
     * each time; once stored, it no longer changes with sea-level pressure.
     */
    var altimeterSettingMb: Float
        get() = if (prefs.contains(KEY_ALTIMETER_SETTING_MB)) {
            prefs.getFloat(KEY_ALTIMETER_SETTING_MB, 1013.25f)
        } else {
            seaLevelPressureMb
        }
        set(value) = prefs.edit().putFloat(KEY_ALTIMETER_SETTING_MB, value).apply()

    var altimeterMode: AltimeterMode
        get() = AltimeterMode.fromStored(prefs.getString(KEY_ALTIMETER_MODE, AltimeterMode.QNH.name))
        set(value) = prefs.edit().putString(KEY_ALTIMETER_MODE, value.name).apply()

    var altimeterLinkState: AltimeterLinkState
        get() = AltimeterLinkState.fromStored(prefs.getString(KEY_ALTIMETER_LINK_STATE, AltimeterLinkState.UNLINKED.name))
        set(value) = prefs.edit().putString(KEY_ALTIMETER_LINK_STATE, value.name).apply()

    /**
     * Two-step chain: a missing source follows altimeterSettingMb, which may itself follow
     * seaLevelPressureMb.
     */
    var altimeterQnhSourceMb: Float
        get() = if (prefs.contains(KEY_ALTIMETER_QNH_SOURCE_MB)) {
            prefs.getFloat(KEY_ALTIMETER_QNH_SOURCE_MB, altimeterSettingMb)
        } else {
            altimeterSettingMb
        }
        set(value) = prefs.edit().putFloat(KEY_ALTIMETER_QNH_SOURCE_MB, value).apply()

    /**
     * The default argument is evaluated on every read, so it gives the same fallback as the
     * contains checks in the other getters.
     */
    var altimeterQfeReferenceMb: Float
        get() = prefs.getFloat(KEY_ALTIMETER_QFE_REFERENCE_MB, altimeterSettingMb)
        set(value) = prefs.edit().putFloat(KEY_ALTIMETER_QFE_REFERENCE_MB, value).apply()

    /**
     * Until written, this reads whatever seaLevelPressureMb currently holds.
     */
    var barometerReferenceMb: Float
        get() = if (prefs.contains(KEY_BAROMETER_REFERENCE_MB)) {
            prefs.getFloat(KEY_BAROMETER_REFERENCE_MB, 1013.25f)
        } else {
            seaLevelPressureMb
        }
        set(value) = prefs.edit().putFloat(KEY_BAROMETER_REFERENCE_MB, value).apply()

    var baroOffsetMb: Float
        get() = prefs.getFloat(KEY_BARO_OFFSET_MB, 0f)
        set(value) = prefs.edit().putFloat(KEY_BARO_OFFSET_MB, value).apply()

    // Linear calibration slope a and intercept b.
    var calibrationSlopeA: Float
        get() = prefs.getFloat(KEY_CALIBRATION_SLOPE_A, 1f)
        set(value) = prefs.edit().putFloat(KEY_CALIBRATION_SLOPE_A, value).apply()

    /**
     * With the default slope of 1 and intercept of 0, the linear calibration leaves readings
     * unchanged.
     */
    var calibrationInterceptMb: Float
        get() = prefs.getFloat(KEY_CALIBRATION_INTERCEPT_MB, 0f)
        set(value) = prefs.edit().putFloat(KEY_CALIBRATION_INTERCEPT_MB, value).apply()

    /**
     * Stored as a Float, so a Double comes back with only Float precision.
     */
    var referenceElevationFt: Double
        get() = prefs.getFloat(KEY_REFERENCE_ELEVATION_FT, 0f).toDouble()
        set(value) = prefs.edit().putFloat(KEY_REFERENCE_ELEVATION_FT, value.toFloat()).apply()

    var pressureUnit: Int
        get() = prefs.getInt(KEY_PRESSURE_UNIT, 0)
        set(value) = prefs.edit().putInt(KEY_PRESSURE_UNIT, value).apply()

    companion object {
        private const val PREFS_NAME = "MarineBarometer"
        private const val KEY_SEA_LEVEL_MB = "sea_level_pressure_mb"
        private const val KEY_ALTIMETER_SETTING_MB = "altimeter_setting_mb"
        private const val KEY_ALTIMETER_MODE = "altimeter_mode"
        private const val KEY_ALTIMETER_LINK_STATE = "altimeter_link_state"
        private const val KEY_ALTIMETER_QNH_SOURCE_MB = "altimeter_qnh_source_mb"
        private const val KEY_ALTIMETER_QFE_REFERENCE_MB = "altimeter_qfe_reference_mb"
        private const val KEY_BAROMETER_REFERENCE_MB = "barometer_reference_mb"
        private const val KEY_BARO_OFFSET_MB = "baro_offset_mb"
        private const val KEY_CALIBRATION_SLOPE_A = "calibration_slope_a"
        private const val KEY_CALIBRATION_INTERCEPT_MB = "calibration_intercept_mb"
        private const val KEY_REFERENCE_ELEVATION_FT = "reference_elevation_ft"
        private const val KEY_PRESSURE_UNIT = "pressure_unit"
    }
}

/**
 * The one restore used by the main screen and the logging service: calibration, reference
 * elevation, altimeter reference state, barometer reference and the last sea-level reading.
 */
fun BaroPreferences.restoreInto(sensor: PressureSensorManager) {
    sensor.setCalibrationCoefficients(calibrationSlopeA, calibrationInterceptMb)
    sensor.setReferenceElevationFt(referenceElevationFt)
    sensor.setAltimeterReferenceState(altimeterMode, altimeterLinkState, altimeterSettingMb, altimeterQnhSourceMb)
    sensor.applyBarometerReferenceMb(barometerReferenceMb)
    sensor.setBarometerSeaLevelPressure(seaLevelPressureMb)
}

/**
 * Saves the sensor's altimeter reference after ALT applies a setting.
 */
fun BaroPreferences.saveAltimeterFrom(sensor: PressureSensorManager) {
    // Each assignment is a separate apply() edit, so the five values are written one at a time
    // rather than in one transaction.
    altimeterMode = sensor.altimeterMode
    altimeterLinkState = sensor.altimeterLinkState
    altimeterSettingMb = sensor.altimeterSettingMb
    altimeterQnhSourceMb = sensor.altimeterQnhSourceMb
    altimeterQfeReferenceMb = sensor.altimeterQfeReferenceMb
}
