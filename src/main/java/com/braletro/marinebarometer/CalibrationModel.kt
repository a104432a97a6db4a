/*
 * Fits a calibration that maps filtered sensor pressure x to target station pressure y as y = a·x
 * + b, using a list of reference points. compute first drops unusable points, then takes one of
 * three paths: rejection when no points are left, an offset-only fit with the slope held at 1.0
 * when there is one point or too little pressure spread, or an ordinary least-squares line. The
 * non-empty paths test the coefficients against the hard bounds to decide rejection and against
 * the soft range to raise a warning. They also report the point count, pressure span, residual RMS
 * and a status text. The object holds only constants, so calls do not depend on each other.
 */
package com.braletro.marinebarometer

import kotlin.math.sqrt

object CalibrationModel {
    /**
     * Below this spread in filtered pressure, no slope is fitted; at or above it but under the
     * preferred span, the slope is fitted but flagged as tentative.
     */
    const val MIN_SLOPE_SPAN_HPA = 5.0f
    const val PREFERRED_SLOPE_SPAN_HPA = 10.0f
    /**
     * Guards both the slope division and the R² ratio against near-zero sums of squares.
     */
    private const val MIN_REGRESSION_DENOMINATOR = 1e-9

    /**
     * The hard bounds are inclusive ranges; coefficients outside them mark the result as REJECTED.
     */
    const val MIN_SLOPE_A = 0.90f
    const val MAX_SLOPE_A = 1.10f
    const val MIN_INTERCEPT_B_HPA = -100.0f
    const val MAX_INTERCEPT_B_HPA = 100.0f

    /**
     * The soft range only raises softWarning and never rejects a result.
     */
    private const val SOFT_SLOPE_MIN = 0.95f
    private const val SOFT_SLOPE_MAX = 0.96f
    private const val SOFT_INTERCEPT_MIN_HPA = 39.0f
    private const val SOFT_INTERCEPT_MAX_HPA = 45.0f

    /**
     * Delegates to Atmosphere so callers get the y value of a reference point from QNH and
     * elevation.
     */
    fun targetStationPressureHpa(qnhHpa: Float, referenceElevationFt: Double): Float =
        Atmosphere.stationPressureFromSeaLevel(qnhHpa, referenceElevationFt)

    fun isWithinHardBounds(slopeA: Float, interceptB: Float): Boolean =
        slopeA in MIN_SLOPE_A..MAX_SLOPE_A && interceptB in MIN_INTERCEPT_B_HPA..MAX_INTERCEPT_B_HPA

    /**
     * The comparisons are strict, so a value exactly on a soft limit still counts as inside the
     * range.
     */
    fun isOutsideSoftExpectedRange(slopeA: Float, interceptB: Float): Boolean =
        slopeA < SOFT_SLOPE_MIN || slopeA > SOFT_SLOPE_MAX ||
            interceptB < SOFT_INTERCEPT_MIN_HPA || interceptB > SOFT_INTERCEPT_MAX_HPA

    fun compute(points: List<CalibrationReferencePoint>): CalibrationComputeResult {
        // Drops points with NaN, infinite, zero or negative pressures, so one bad reading cannot
        // corrupt the means or sums.
        val valid = points.filter { point ->
            point.filteredPressureHpa.isFinite() &&
                point.targetStationPressureHpa.isFinite() &&
                point.filteredPressureHpa > 0f &&
                point.targetStationPressureHpa > 0f
        }

        // Returns an identity slope and zero offset so that a rejected result still holds neutral
        // coefficients.
        if (valid.isEmpty()) {
            return CalibrationComputeResult(
                mode = CalibrationComputeMode.REJECTED,
                slopeA = 1.0f,
                interceptB = 0.0f,
                pointCount = 0,
                pressureSpanHpa = 0.0f,
                rSquared = null,
                rmsResidualHpa = null,
                hardReject = true,
                softWarning = false,
                status = "No valid reference points. Press Apply Ref Elev to capture the current elevation/QNH point."
            )
        }

        val minPressure = valid.minOf { it.filteredPressureHpa }
        val maxPressure = valid.maxOf { it.filteredPressureHpa }
        val slopeSpan = (maxPressure - minPressure).coerceAtLeast(0.0f)

        // Example: points (1000, 1003) and (1002, 1004) span 2 hPa, which is under 5, so the
        // offsets 3 and 1 average to b = 2.0 with a = 1.0.
        if (valid.size == 1 || slopeSpan < MIN_SLOPE_SPAN_HPA) {
            val offsetOnly = valid.map { it.targetStationPressureHpa - it.filteredPressureHpa }.average().toFloat()
            // The slope is fixed at 1.0, which is inside the hard bounds, so only the offset can
            // cause a rejection here.
            val hardReject = !isWithinHardBounds(1.0f, offsetOnly)
            return CalibrationComputeResult(
                mode = if (hardReject) CalibrationComputeMode.REJECTED else CalibrationComputeMode.OFFSET_ONLY,
                slopeA = 1.0f,
                interceptB = offsetOnly,
                pointCount = valid.size,
                pressureSpanHpa = slopeSpan,
                rSquared = null,
                rmsResidualHpa = residualRms(valid, 1.0f, offsetOnly),
                hardReject = hardReject,
                softWarning = isOutsideSoftExpectedRange(1.0f, offsetOnly),
                status = if (hardReject) {
                    if (valid.size == 1) {
                        "Only one valid point available - offset computed, slope held at 1.0. Computed offset is outside hard sanity bounds."
                    } else {
                        "Insufficient pressure spread for slope fit - offset only computed, slope held at 1.0. Computed offset is outside hard sanity bounds."
                    }
                } else {
                    if (valid.size == 1) {
                        "Only one valid point available - offset computed, slope held at 1.0."
                    } else {
                        "Insufficient pressure spread for slope fit - offset only computed, slope held at 1.0."
                    }
                }
            )
        }

        val n = valid.size.toDouble()
        val meanX = valid.sumOf { it.filteredPressureHpa.toDouble() } / n
        val meanY = valid.sumOf { it.targetStationPressureHpa.toDouble() } / n

        var sumXX = 0.0
        var sumXY = 0.0
        for (point in valid) {
            val dx = point.filteredPressureHpa - meanX
            val dy = point.targetStationPressureHpa - meanY
            sumXX += dx * dx
            sumXY += dx * dy
        }

        // With at least two points and enough spread this sum is normally well above the
        // threshold; the branch keeps the slope division from blowing up.
        if (sumXX < MIN_REGRESSION_DENOMINATOR) {
            val offsetOnly = valid.map { it.targetStationPressureHpa - it.filteredPressureHpa }.average().toFloat()
            val hardReject = !isWithinHardBounds(1.0f, offsetOnly)
            return CalibrationComputeResult(
                mode = if (hardReject) CalibrationComputeMode.REJECTED else CalibrationComputeMode.OFFSET_ONLY,
                slopeA = 1.0f,
                interceptB = offsetOnly,
                pointCount = valid.size,
                pressureSpanHpa = slopeSpan,
                rSquared = null,
                rmsResidualHpa = residualRms(valid, 1.0f, offsetOnly),
                hardReject = hardReject,
                softWarning = isOutsideSoftExpectedRange(1.0f, offsetOnly),
                status = "Pressure values are too close for a stable slope fit - offset only computed."
            )
        }

        // Example: (1000, 1001) and (1010, 1011.2) give meanX 1005, meanY 1006.1, sumXX 50 and
        // sumXY 51. The slope is 1.02, and the intercept is 1006.1 − 1.02·1005 = −19.0.
        val slope = (sumXY / sumXX).toFloat()
        val intercept = (meanY - (slope * meanX)).toFloat()
        val hardReject = !isWithinHardBounds(slope, intercept)

        var ssResidual = 0.0
        for (point in valid) {
            // The residuals use the Float-rounded slope and intercept, so the RMS reflects the
            // coefficients that are actually returned.
            val predicted = (slope.toDouble() * point.filteredPressureHpa) + intercept
            val err = point.targetStationPressureHpa - predicted
            ssResidual += err * err
        }
        var ssTotal = 0.0
        for (point in valid) {
            val diff = point.targetStationPressureHpa - meanY
            ssTotal += diff * diff
        }

        val rms = sqrt(ssResidual / n)
        // R² is null when all targets are nearly equal, because the variance ratio would be
        // undefined.
        val r2 = if (ssTotal > MIN_REGRESSION_DENOMINATOR) 1.0 - (ssResidual / ssTotal) else null
        // With a span of 5 up to, but not including, 10 hPa, the fit still runs but softWarning is
        // set even if the coefficients sit inside the soft range.
        val lowSpanWarning = slopeSpan < PREFERRED_SLOPE_SPAN_HPA
        val statusBase = "Linear fit computed from ${valid.size} points."
        val lowSpanNote = if (lowSpanWarning) " Low pressure span - treat this slope as tentative." else ""
        val rejectNote = if (hardReject) " Computed coefficients are outside hard sanity bounds." else ""

        // A rejected fit still reports its computed coefficients and statistics, so callers can
        // show why it failed.
        return CalibrationComputeResult(
            mode = if (hardReject) CalibrationComputeMode.REJECTED else CalibrationComputeMode.LINEAR_FIT,
            slopeA = slope,
            interceptB = intercept,
            pointCount = valid.size,
            pressureSpanHpa = slopeSpan,
            rSquared = r2,
            rmsResidualHpa = rms,
            hardReject = hardReject,
            softWarning = isOutsideSoftExpectedRange(slope, intercept) || lowSpanWarning,
            status = statusBase + lowSpanNote + rejectNote
        )
    }

    /**
     * Returns null for an empty list; compute only calls it with a non-empty list.
     */
    private fun residualRms(points: List<CalibrationReferencePoint>, slopeA: Float, interceptB: Float): Double? {
        if (points.isEmpty()) return null
        var sumSq = 0.0
        for (point in points) {
            val predicted = (slopeA.toDouble() * point.filteredPressureHpa) + interceptB
            val residual = point.targetStationPressureHpa - predicted
            sumSq += residual * residual
        }
        // Divides by n rather than n − 1, which gives the plain root-mean-square of the residuals.
        return sqrt(sumSq / points.size)
    }
}
