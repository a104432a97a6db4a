package com.braletro.marinebarometer

/**
 * Builds the snapshot from the sensor's current property values. The caller supplies the
 * timestamp, so the snapshot never reads a clock itself.
 */
internal fun buildCurrentPressureSnapshot(
    sensor: PressureSensorManager,
    nowTimestampMs: Long,
    appVersion: String
): PressureSnapshot {
    // The pressureQualityLast* fields hold the flags from the most recent quality decision. The
    // rejected and limited counts are running totals.
    return PressureSnapshot(
        timestampMs = nowTimestampMs,
        altitudeFt = sensor.altitudeFt,
        rawPressureMb = sensor.rawPressureMb,
        filteredPressureMb = sensor.filteredPressureMb,
        correctedPressureMb = sensor.correctedPressureMb,
        barometerSeaLevelPressureMb = sensor.barometerSeaLevelPressureMb,
        calibrationSlopeA = sensor.calibrationSlopeA,
        calibrationInterceptMb = sensor.calibrationInterceptMb,
        referenceElevationFt = sensor.referenceElevationFt,
        altimeterSettingMb = sensor.altimeterSettingMb,
        altimeterMode = sensor.altimeterMode,
        altimeterLinkState = sensor.altimeterLinkState,
        altimeterCurrentSettingMb = sensor.altimeterSettingMb,
        altimeterQnhSourceMb = sensor.altimeterQnhSourceMb,
        altimeterQfeReferenceMb = sensor.altimeterQfeReferenceMb,
        sensorAvailable = sensor.isSensorAvailable,
        appVersion = appVersion,
        movingAveragePressureMb = sensor.movingAveragePressureMb,
        movingAverageSeaLevelPressureMb = sensor.movingAverageSeaLevelPressureMb,
        candidateSeaLevelPressureMb = sensor.candidateSeaLevelPressureMb,
        pressureQualityStatus = sensor.pressureQualityStatus,
        pressureQualityRejectedCount = sensor.pressureQualityRejectedCount,
        pressureQualityLimitedCount = sensor.pressureQualityLimitedCount,
        pressureQualityLastAccepted = sensor.pressureQualityAccepted,
        pressureQualityLastLimited = sensor.pressureQualityLimited,
        pressureQualityLastRejected = sensor.pressureQualityRejected
    )
}
