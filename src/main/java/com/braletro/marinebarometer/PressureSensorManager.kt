/*
 * Turns Android barometer events into smoothed and calibrated station pressure, a quality-gated
 * sea-level pressure, altitude against a selectable altimeter reference, and a filtered vertical
 * speed, all held as Compose state with private setters. Each event in onSensorChanged updates the
 * raw value, an exponential filter and a 30-second moving average, and then calls recalculate.
 * recalculate applies calibration, converts to sea level through Atmosphere, passes the result
 * through PressureQualityModel, refreshes the altimeter reference and derives altitude. Vertical
 * speed is then taken from successive altitudes. register and unregister clear the filter, average
 * and vertical-speed state, so every session starts unprimed.
 */
package com.braletro.marinebarometer

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.exp

class PressureSensorManager(private val sensorManager: SensorManager) : SensorEventListener {

    companion object {
        /**
         * Default for every pressure field until the first event or a setter replaces it.
         */
        private const val STANDARD_PRESSURE_MB = 1013.25f
        /**
         * Each new sample moves the filtered value 10% toward the raw one: filtered 1000, raw 1010
         * gives 1001.
         */
        private const val PRESSURE_FILTER_ALPHA = 0.1f
        /**
         * With a 0.25 s gap between events the smoothing factor is 1 - exp(-0.1), about 0.095.
         */
        private const val VSI_TIME_CONSTANT_SEC = 2.5
        /**
         * Filtered rates smaller than 10 fpm in magnitude are reported as 0, but the filter keeps
         * its internal value.
         */
        private const val VSI_DEADBAND_FPM = 10.0
        /**
         * Nanoseconds, because SensorEvent.timestamp is in nanoseconds.
         */
        private const val MOVING_AVERAGE_WINDOW_NS = 30_000_000_000L // 30 seconds
    }

    /**
     * Null on devices without a pressure sensor; the listener is then never registered.
     */
    private val pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)

    var rawPressureMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    var filteredPressureMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    var correctedPressureMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    /**
     * Gated output of the quality model; the candidate below is the unfiltered estimate from the
     * current corrected pressure.
     */
    var barometerSeaLevelPressureMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    var candidateSeaLevelPressureMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    var pressureQualityStatus by mutableStateOf("pressure quality not primed")
        private set

    var pressureQualityAccepted by mutableStateOf(false)
        private set

    var pressureQualityLimited by mutableStateOf(false)
        private set

    var pressureQualityRejected by mutableStateOf(false)
        private set

    var pressureQualityRejectedCount by mutableStateOf(0)
        private set

    var pressureQualityLimitedCount by mutableStateOf(0)
        private set

    /**
     * Average of raw, uncalibrated samples; calibration is applied later in recalculate.
     */
    var movingAveragePressureMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    var movingAverageCorrectedPressureMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    var movingAverageSeaLevelPressureMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    var barometerReferenceMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    var altimeterSettingMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    var altimeterMode by mutableStateOf(AltimeterMode.QNH)
        private set

    var altimeterLinkState by mutableStateOf(AltimeterLinkState.UNLINKED)
        private set

    var altimeterQnhSourceMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    var altimeterQfeReferenceMb by mutableStateOf(STANDARD_PRESSURE_MB)
        private set

    var altimeterReferenceStatusText by mutableStateOf("QNH Unlinked user reference")
        private set

    /**
     * Corrected pressure is filtered * slope + intercept: slope 1.002, intercept -0.5 and filtered
     * 1000 give 1001.5.
     */
    var calibrationSlopeA by mutableStateOf(1.0f)
        private set

    var calibrationInterceptMb by mutableStateOf(0.0f)
        private set

    /**
     * Always mirrors calibrationInterceptMb.
     */
    var baroOffsetMb by mutableStateOf(0.0f)
        private set

    var hasReceivedPressureEvent by mutableStateOf(false)
        private set

    /**
     * Zero means no event since the last register or unregister.
     */
    var lastPressureEventElapsedRealtimeMs by mutableStateOf(0L)
        private set

    /**
     * Private backing state, so that every change goes through setReferenceElevationFt and its
     * resets.
     */
    private var referenceElevationFtState by mutableStateOf(0.0)

    val referenceElevationFt: Double
        get() = referenceElevationFtState

    var altitudeFt by mutableStateOf(0.0)
        private set

    var verticalSpeedFpm by mutableStateOf(0.0)
        private set

    var isSensorAvailable by mutableStateOf(pressureSensor != null)
        private set

    private val verticalSpeedFilter = VerticalSpeedIirFilter(VSI_TIME_CONSTANT_SEC, VSI_DEADBAND_FPM)
    /**
     * False until the first event, so that the first sample seeds the filter instead of blending
     * with 1013.25.
     */
    private var pressureFilterPrimed = false
    /**
     * Previous altitude and timestamp for the vertical-speed difference; null until the first
     * event after a reset.
     */
    private var lastAltitudeFt: Double? = null
    private var lastTimestampNs: Long? = null
    /**
     * Pairs of event timestamp and raw pressure. movingAverageSum is kept in step so the average
     * needs no rescan.
     */
    private val movingAverageSamples = ArrayDeque<Pair<Long, Float>>()
    private var movingAverageSum = 0.0
    private val pressureQualityModel = PressureQualityModel()
    /**
     * Captured once at construction; a null name or vendor becomes "unknown".
     */
    private val sensorMetadata = pressureSensor?.let { s ->
        SensorMetadata(
            name = s.name ?: "unknown",
            vendor = s.vendor ?: "unknown",
            version = s.version,
            resolution = s.resolution,
            maximumRange = s.maximumRange,
            minDelayUs = s.minDelay,
            powerMa = s.power
        )
    }

    data class SensorMetadata(
        val name: String,
        val vendor: String,
        val version: Int,
        val resolution: Float,
        val maximumRange: Float,
        val minDelayUs: Int,
        val powerMa: Float
    ) {
        fun summaryString(): String {
            return "name=$name; vendor=$vendor; version=$version; " +
                    "resolution=$resolution; maxRange=$maximumRange; " +
                    "minDelayUs=$minDelayUs; powerMa=$powerMa"
        }
    }

    fun getSensorMetadata(): SensorMetadata? = sensorMetadata

    fun sensorMetadataLines(): List<String> {
        // A single line is returned when there is no sensor.
        val metadata = sensorMetadata ?: return listOf("Sensor Metadata: pressure sensor not available")
        return listOf(
            "Sensor Metadata",
            "Name: ${metadata.name}",
            "Vendor: ${metadata.vendor}",
            "Version: ${metadata.version}",
            "Resolution: ${metadata.resolution}",
            "Max Range: ${metadata.maximumRange}",
            "Min Delay: ${metadata.minDelayUs} us",
            "Power: ${metadata.powerMa} mA"
        )
    }

    val sensorMetadataSummary: String
        get() = sensorMetadata?.summaryString() ?: "Pressure sensor not available"

    val seaLevelPressureMb: Float
        get() = barometerSeaLevelPressureMb

    /**
     * recalculate runs straight after seeding, so both fields are then overwritten with the
     * quality model's result for the current corrected pressure.
     */
    fun setBarometerSeaLevelPressure(pressureMb: Float) {
        pressureQualityModel.reset("reset from saved sea-level pressure")
        candidateSeaLevelPressureMb = pressureMb
        barometerSeaLevelPressureMb = pressureMb
        pressureQualityStatus = pressureQualityModel.getStatusText()
        recalculate()
    }

    fun applyBarometerReferenceMb(pressureMb: Float) {
        barometerReferenceMb = pressureMb
    }

    fun resetBarometerReferenceToCurrent() {
        barometerReferenceMb = barometerSeaLevelPressureMb
    }

    /**
     * An unlinked QFE setting leaves the stored QNH source unchanged. In every other case the
     * entered value also becomes the source.
     */
    fun setAltimeterSetting(pressureMb: Float) {
        altimeterSettingMb = pressureMb
        if (altimeterMode == AltimeterMode.QNH || altimeterMode == AltimeterMode.QNE || altimeterLinkState == AltimeterLinkState.LINKED) {
            altimeterQnhSourceMb = pressureMb
        }
        refreshAltimeterReference(recalculateAfter = true)
    }

    fun setAltimeterReferenceState(
        mode: AltimeterMode,
        linkState: AltimeterLinkState,
        manualReferenceMb: Float,
        qnhSourceMb: Float
    ) {
        altimeterMode = mode
        // QNE ignores the arguments and forces unlinked mode at standard pressure.
        altimeterLinkState = if (mode == AltimeterMode.QNE) AltimeterLinkState.UNLINKED else linkState
        altimeterSettingMb = if (mode == AltimeterMode.QNE) STANDARD_PRESSURE_MB else manualReferenceMb
        altimeterQnhSourceMb = if (mode == AltimeterMode.QNE) STANDARD_PRESSURE_MB else qnhSourceMb
        refreshAltimeterReference(recalculateAfter = true)
    }

    fun applyAltimeterReferenceSelection(
        mode: AltimeterMode,
        linkState: AltimeterLinkState,
        enteredPressureMb: Float
    ) {
        val effectiveLinkState = if (mode == AltimeterMode.QNE) AltimeterLinkState.UNLINKED else linkState
        val effectiveEnteredPressureMb = if (mode == AltimeterMode.QNE) STANDARD_PRESSURE_MB else enteredPressureMb
        // QNE uses standard pressure and QNH uses the entered value. Linked QFE treats the entry
        // as station pressure and reduces it to sea level at the reference elevation; unlinked QFE
        // keeps the current source.
        val nextQnhSourceMb = when {
            mode == AltimeterMode.QNE -> STANDARD_PRESSURE_MB
            mode == AltimeterMode.QNH -> effectiveEnteredPressureMb
            effectiveLinkState == AltimeterLinkState.LINKED && mode == AltimeterMode.QFE -> {
                Atmosphere.seaLevelPressureFromStation(
                    stationPressureMb = effectiveEnteredPressureMb,
                    altitudeFt = referenceElevationFt
                )
            }
            else -> altimeterQnhSourceMb
        }
        setAltimeterReferenceState(
            mode = mode,
            linkState = effectiveLinkState,
            manualReferenceMb = effectiveEnteredPressureMb,
            qnhSourceMb = nextQnhSourceMb
        )
    }

    /**
     * When linked, the live gated sea-level pressure replaces the stored QNH source, so the
     * reference follows the barometer on every recalculate. The resolved values are written back,
     * and altimeterSettingMb becomes the reference used for altitude.
     */
    private fun refreshAltimeterReference(recalculateAfter: Boolean) {
        val resolved = AltimeterReferenceModel.resolve(
            mode = altimeterMode,
            linkState = altimeterLinkState,
            manualReferenceMb = altimeterSettingMb,
            qnhSourceMb = if (altimeterLinkState == AltimeterLinkState.LINKED) {
                barometerSeaLevelPressureMb
            } else {
                altimeterQnhSourceMb
            },
            referenceElevationFt = referenceElevationFt
        )
        altimeterQnhSourceMb = resolved.qnhSourceMb
        altimeterQfeReferenceMb = resolved.qfeReferenceMb
        altimeterSettingMb = resolved.effectiveReferenceMb
        altimeterReferenceStatusText = resolved.statusText
        // recalculate itself calls this method with false, which keeps the two from calling each
        // other endlessly.
        if (recalculateAfter) {
            recalculate()
        }
    }

    fun setBaroOffset(offsetMb: Float) {
        // A plain offset is calibration with a slope of 1.
        setCalibrationCoefficients(slopeA = 1.0f, interceptMb = offsetMb)
    }

    fun setCalibrationCoefficients(slopeA: Float, interceptMb: Float) {
        calibrationSlopeA = slopeA
        calibrationInterceptMb = interceptMb
        baroOffsetMb = interceptMb
        // The quality model is reset because a new calibration shifts every sea-level estimate.
        pressureQualityModel.reset("reset after calibration change")
        recalculate()
    }

    fun setReferenceElevationFt(elevationFt: Double) {
        referenceElevationFtState = elevationFt
        pressureQualityModel.reset("reset after reference elevation change")
        // The reference is resolved at the new elevation first; recalculate then resolves it again
        // after the quality update.
        refreshAltimeterReference(recalculateAfter = false)
        recalculate()
    }

    fun register() {
        isSensorAvailable = pressureSensor != null
        pressureFilterPrimed = false
        hasReceivedPressureEvent = false
        lastPressureEventElapsedRealtimeMs = 0L
        movingAverageSamples.clear()
        movingAverageSum = 0.0
        pressureQualityModel.reset("reset on sensor register")
        resetVsiTracking()
        if (pressureSensor != null) {
            sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun unregister() {
        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this)
        pressureFilterPrimed = false
        hasReceivedPressureEvent = false
        lastPressureEventElapsedRealtimeMs = 0L
        movingAverageSamples.clear()
        movingAverageSum = 0.0
        pressureQualityModel.reset("reset on sensor unregister")
        resetVsiTracking()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Ignores events from any other sensor type.
        if (event.sensor.type != Sensor.TYPE_PRESSURE) return

        // values[0] is pressure in hPa, which equals millibars.
        rawPressureMb = event.values[0]
        hasReceivedPressureEvent = true
        lastPressureEventElapsedRealtimeMs = SystemClock.elapsedRealtime()
        filteredPressureMb = if (!pressureFilterPrimed) {
            pressureFilterPrimed = true
            rawPressureMb
        } else {
            PRESSURE_FILTER_ALPHA * rawPressureMb + (1f - PRESSURE_FILTER_ALPHA) * filteredPressureMb
        }

        // Compute 30-second moving average using raw pressure samples.
        updateMovingAverage(event.timestamp, rawPressureMb)

        // recalculate must run first, because updateVerticalSpeed reads the new altitudeFt.
        recalculate()
        updateVerticalSpeed(event.timestamp)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /**
     * Returns Long.MAX_VALUE when no sample has arrived. The coercion keeps the age at 0 when the
     * passed time is earlier than the last event.
     */
    fun pressureSampleAgeMs(nowElapsedRealtimeMs: Long = SystemClock.elapsedRealtime()): Long {
        return if (hasReceivedPressureEvent && lastPressureEventElapsedRealtimeMs > 0L) {
            (nowElapsedRealtimeMs - lastPressureEventElapsedRealtimeMs).coerceAtLeast(0L)
        } else {
            Long.MAX_VALUE
        }
    }

    private fun updateMovingAverage(timestampNs: Long, pressureMb: Float) {
        movingAverageSamples.addLast(timestampNs to pressureMb)
        movingAverageSum += pressureMb

        val cutoffNs = timestampNs - MOVING_AVERAGE_WINDOW_NS
        // Evicts only samples strictly older than the cutoff. The sample just added is never
        // evicted, so the deque is never empty afterwards.
        while (movingAverageSamples.isNotEmpty() && movingAverageSamples.first().first < cutoffNs) {
            val removed = movingAverageSamples.removeFirst()
            movingAverageSum -= removed.second
        }

        // Guards the division, although the count is at least 1 after the append.
        val count = movingAverageSamples.size.coerceAtLeast(1)
        movingAveragePressureMb = (movingAverageSum / count).toFloat()
    }

    private fun updateVerticalSpeed(timestampNs: Long) {
        val previousAltitude = lastAltitudeFt
        val previousTimestamp = lastTimestampNs
        if (previousAltitude != null && previousTimestamp != null) {
            // A zero or negative gap, from duplicate or out-of-order timestamps, skips the update
            // but still moves the baseline forward.
            val dtSec = (timestampNs - previousTimestamp) / 1_000_000_000.0
            if (dtSec > 0.0) {
                // A rise of 5 ft over 0.5 s is 10 ft/s, or 600 fpm.
                val rawVerticalSpeedFpm = ((altitudeFt - previousAltitude) / dtSec) * 60.0
                verticalSpeedFpm = verticalSpeedFilter.update(rawVerticalSpeedFpm, dtSec)
            }
        }
        lastAltitudeFt = altitudeFt
        lastTimestampNs = timestampNs
    }

    private fun resetVsiTracking() {
        lastAltitudeFt = null
        lastTimestampNs = null
        verticalSpeedFilter.reset()
        verticalSpeedFpm = 0.0
    }

    private fun recalculate() {
        correctedPressureMb = filteredPressureMb * calibrationSlopeA + calibrationInterceptMb
        movingAverageCorrectedPressureMb = movingAveragePressureMb * calibrationSlopeA + calibrationInterceptMb
        // This uses the reference elevation, not the measured altitude, to reduce station pressure
        // to sea level.
        candidateSeaLevelPressureMb = Atmosphere.seaLevelPressureFromStation(
            stationPressureMb = correctedPressureMb,
            altitudeFt = referenceElevationFt
        )
        // The quality model decides what becomes the published sea-level pressure and sets the
        // accepted, limited and rejected flags.
        val qualityResult = pressureQualityModel.update(
            candidateSeaLevelPressureMb = candidateSeaLevelPressureMb,
            elapsedRealtimeMs = SystemClock.elapsedRealtime()
        )
        barometerSeaLevelPressureMb = qualityResult.outputSeaLevelPressureMb
        pressureQualityStatus = qualityResult.status
        pressureQualityAccepted = qualityResult.accepted
        pressureQualityLimited = qualityResult.limited
        pressureQualityRejected = qualityResult.rejected
        pressureQualityRejectedCount = pressureQualityModel.getTotalRejectedCount()
        pressureQualityLimitedCount = pressureQualityModel.getTotalLimitedCount()
        movingAverageSeaLevelPressureMb = Atmosphere.seaLevelPressureFromStation(
            stationPressureMb = movingAverageCorrectedPressureMb,
            altitudeFt = referenceElevationFt
        )
        // Runs after the gated output changes, so a linked reference uses this event's value.
        refreshAltimeterReference(recalculateAfter = false)
        // Altitude comes from the calibrated filtered pressure, not the moving average.
        altitudeFt = Atmosphere.pressureToAltitudeFt(correctedPressureMb, altimeterSettingMb)
    }

    private class VerticalSpeedIirFilter(
        private val timeConstantSec: Double,
        private val deadbandFpm: Double
    ) {
        private var filteredFpm = 0.0

        fun update(rawVsiFpm: Double, dtSec: Double): Double {
            // The smoothing factor scales with the gap, so longer gaps let the raw rate weigh
            // more.
            val smoothing = 1.0 - exp(-dtSec / timeConstantSec)
            filteredFpm += smoothing * (rawVsiFpm - filteredFpm)
            return if (abs(filteredFpm) < deadbandFpm) 0.0 else filteredFpm
        }

        fun reset() {
            filteredFpm = 0.0
        }
    }
}
