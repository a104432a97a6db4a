/*
 * Screens candidate sea-level pressures before they become the output value. update rejects
 * non-finite or out-of-range candidates and keeps the previous output, takes the first valid
 * candidate after construction or reset unchanged, and after that lets the output move toward each
 * candidate by at most a step that grows with elapsed time, clamping larger jumps. The last
 * output, last update time, last decision flags and running counts persist between calls and are
 * exposed through the getters. reset clears priming and flags but keeps counts and the last
 * output.
 */
package com.braletro.marinebarometer

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * The bounds are inclusive: exactly 850 or 1100 passes.
 */
internal const val PRESSURE_QUALITY_MIN_SEA_LEVEL_HPA = 850f
internal const val PRESSURE_QUALITY_MAX_SEA_LEVEL_HPA = 1100f
/**
 * Per minute, so a 30 s gap allows 0.75 hPa.
 */
internal const val PRESSURE_QUALITY_MAX_CHANGE_HPA_PER_MIN = 1.5f

internal class PressureQualityModel {
    private var primed: Boolean = false
    /**
     * Zero means no time reference yet; update primes again while it is zero or below.
     */
    private var lastUpdateElapsedRealtimeMs: Long = 0L

    private var lastAccepted: Boolean = false
    private var lastLimited: Boolean = false
    private var lastRejected: Boolean = false

    /**
     * Both counts only grow; reset does not clear them.
     */
    private var rejectedCount: Int = 0
    private var limitedCount: Int = 0

    /**
     * Both start at standard pressure, which getLastOutputMb returns until a candidate is
     * accepted.
     */
    private var lastCandidateSeaLevelPressureMb: Float = 1013.25f
    private var lastOutputSeaLevelPressureMb: Float = 1013.25f

    private var lastStatusText: String = "pressure quality not primed"

    /**
     * After reset, the next valid candidate is taken without any step limit.
     */
    fun reset(reason: String = "reset") {
        primed = false
        lastUpdateElapsedRealtimeMs = 0L
        lastAccepted = false
        lastLimited = false
        lastRejected = false
        lastStatusText = "pressure quality $reason"
    }

    fun getLastOutputMb(): Float = lastOutputSeaLevelPressureMb

    fun getLastCandidateMb(): Float = lastCandidateSeaLevelPressureMb

    fun getStatusText(): String = lastStatusText

    fun getTotalRejectedCount(): Int = rejectedCount

    fun getTotalLimitedCount(): Int = limitedCount

    fun getLastAcceptedDecision(): Boolean = lastAccepted

    fun getLastLimitedDecision(): Boolean = lastLimited

    fun getLastRejectedDecision(): Boolean = lastRejected

    fun update(candidateSeaLevelPressureMb: Float, elapsedRealtimeMs: Long): PressureQualityResult {
        // Stored before validation, so even a rejected value is reported as the last candidate.
        lastCandidateSeaLevelPressureMb = candidateSeaLevelPressureMb

        // Rejections leave the timestamp alone, so the next allowed step covers the whole time
        // since the last accepted or limited update.
        if (candidateSeaLevelPressureMb.isNaN() || candidateSeaLevelPressureMb.isInfinite()) {
            rejectedCount += 1
            lastAccepted = false
            lastLimited = false
            lastRejected = true
            lastStatusText = "rejected non-finite candidate"

            return PressureQualityResult(
                outputSeaLevelPressureMb = lastOutputSeaLevelPressureMb,
                candidateSeaLevelPressureMb = candidateSeaLevelPressureMb,
                status = lastStatusText,
                accepted = false,
                limited = false,
                rejected = true
            )
        }

        if (
            candidateSeaLevelPressureMb < PRESSURE_QUALITY_MIN_SEA_LEVEL_HPA ||
            candidateSeaLevelPressureMb > PRESSURE_QUALITY_MAX_SEA_LEVEL_HPA
        ) {
            rejectedCount += 1
            lastAccepted = false
            lastLimited = false
            lastRejected = true
            lastStatusText = "rejected outside 850-1100 hPa"

            return PressureQualityResult(
                outputSeaLevelPressureMb = lastOutputSeaLevelPressureMb,
                candidateSeaLevelPressureMb = candidateSeaLevelPressureMb,
                status = lastStatusText,
                accepted = false,
                limited = false,
                rejected = true
            )
        }

        // If elapsedRealtimeMs is 0 here, lastUpdate stays 0 and the next call primes again.
        if (!primed || lastUpdateElapsedRealtimeMs <= 0L) {
            primed = true
            lastOutputSeaLevelPressureMb = candidateSeaLevelPressureMb
            lastUpdateElapsedRealtimeMs = elapsedRealtimeMs

            lastAccepted = true
            lastLimited = false
            lastRejected = false
            lastStatusText = "accepted initial pressure"

            return PressureQualityResult(
                outputSeaLevelPressureMb = lastOutputSeaLevelPressureMb,
                candidateSeaLevelPressureMb = candidateSeaLevelPressureMb,
                status = lastStatusText,
                accepted = true,
                limited = false,
                rejected = false
            )
        }

        // A backwards clock gives zero minutes, which falls back to the 0.02 hPa floor.
        val dtMs = (elapsedRealtimeMs - lastUpdateElapsedRealtimeMs).coerceAtLeast(0L)
        val dtMin = dtMs.toFloat() / 60_000f

        // Allowed change grows with elapsed time, with a small floor for rapid updates.
        val maxAllowedStepMb = max(
            MIN_ALLOWED_STEP_HPA,
            PRESSURE_QUALITY_MAX_CHANGE_HPA_PER_MIN * dtMin
        )

        // Example: a 30 000 ms gap gives 0.5 min, so the step is max(0.02, 0.75) = 0.75 hPa.
        val deltaMb = candidateSeaLevelPressureMb - lastOutputSeaLevelPressureMb
        // Updated for both accepted and limited results, so each step is measured from the last
        // one.
        lastUpdateElapsedRealtimeMs = elapsedRealtimeMs

        return if (abs(deltaMb) <= maxAllowedStepMb) {
            lastOutputSeaLevelPressureMb = candidateSeaLevelPressureMb
            lastAccepted = true
            lastLimited = false
            lastRejected = false
            lastStatusText = "accepted"

            PressureQualityResult(
                outputSeaLevelPressureMb = lastOutputSeaLevelPressureMb,
                candidateSeaLevelPressureMb = candidateSeaLevelPressureMb,
                status = lastStatusText,
                accepted = true,
                limited = false,
                rejected = false
            )
        } else {
            // Example: output 1010.00, candidate 1012.00, step 0.75 gives output 1010.75 and
            // "limited 2.00 hPa jump to 0.75 hPa step".
            limitedCount += 1

            val limitedDeltaMb = if (deltaMb > 0f) maxAllowedStepMb else -maxAllowedStepMb
            lastOutputSeaLevelPressureMb += limitedDeltaMb

            // A limited result still counts as accepted; only rejections leave the output
            // unchanged.
            lastAccepted = true
            lastLimited = true
            lastRejected = false
            lastStatusText = "limited ${formatTwoDecimals(abs(deltaMb))} hPa jump to ${formatTwoDecimals(abs(limitedDeltaMb))} hPa step"

            PressureQualityResult(
                outputSeaLevelPressureMb = lastOutputSeaLevelPressureMb,
                candidateSeaLevelPressureMb = candidateSeaLevelPressureMb,
                status = lastStatusText,
                accepted = true,
                limited = true,
                rejected = false
            )
        }
    }

    private fun formatTwoDecimals(value: Float): String {
        // Locale.US keeps a dot as the decimal separator on every device.
        return String.format(Locale.US, "%.2f", value)
    }

    companion object {
        /**
         * Floor on the step, so updates close together can still move slightly.
         */
        private const val MIN_ALLOWED_STEP_HPA = 0.02f
    }
}
