/*
 * Keeps a rolling 12-hour history of accepted sea-level pressure samples for a graph, taking at
 * most one attempt per minute and rejecting implausible readings. Callers pass PressureSnapshot
 * readings to recordSampleIfDueWithResult, which either skips, reports a rejection without storing
 * it, or appends to a deque held in the companion object. Compose state holders back revision,
 * newestTimestampMs, lastStatus and the counters, so composables that read them redraw when
 * history changes. snapshot() copies the visible window for drawing, while replaceAcceptedPoints
 * and clearForNewContext replace the history as a whole.
 */
package com.braletro.marinebarometer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlin.math.abs

/**
 * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms.
 */
const val GRAPH_VISIBLE_WINDOW_MS: Long = 12 * 60 * 60 * 1000L

/**
 * Retention equals the default visible window, so trimming drops only points the default graph
 * would not show anyway.
 */
private const val GRAPH_RETENTION_MS: Long = GRAPH_VISIBLE_WINDOW_MS
private const val GRAPH_SAMPLE_INTERVAL_MS: Long = 60_000L
private const val GRAPH_MIN_REASONABLE_SEA_LEVEL_HPA = 850f
private const val GRAPH_MAX_REASONABLE_SEA_LEVEL_HPA = 1100f
private const val GRAPH_MAX_SHORT_TERM_JUMP_HPA = 5f
private const val GRAPH_SHORT_TERM_JUMP_WINDOW_MS: Long = 10 * 60 * 1000L

class PressureTrendModel {
    /**
     * Bumped on every accepted point, rejection, trim that removes something, restore and reset,
     * giving observers one value to watch.
     */
    var revision by revisionState
        private set

    var newestTimestampMs by newestTimestampState
        private set

    val pointCount: Int
        get() = graphPoints.size

    var lastStatus by lastStatusState
        private set
    private var lastAttemptTimestampMs by lastAttemptTimestampState
    private var rejectedCount by rejectedCountState

    fun recordSampleIfDue(
        snapshot: PressureSnapshot,
        isRecording: Boolean,
        force: Boolean = false
    ): Boolean = recordSampleIfDueWithResult(snapshot, isRecording, force).captured

    fun recordSampleIfDueWithResult(
        snapshot: PressureSnapshot,
        isRecording: Boolean,
        force: Boolean = false
    ): PressureTrendRecordResult {
        if (!isRecording) {
            lastStatus = "Graph idle; LOG is off"
            return PressureTrendRecordResult(false, null, false, lastStatus)
        }
        if (!snapshot.sensorAvailable || snapshot.seaLevelPressureMb.isNaN() || snapshot.seaLevelPressureMb.isInfinite()) {
            lastStatus = "Graph waiting for valid pressure"
            return PressureTrendRecordResult(false, null, false, lastStatus)
        }
        // Throttles on the last attempt, not the last accepted point: with a last attempt at
        // 100,000 ms, a snapshot at 150,000 ms gives 50,000 < 60,000, so it is skipped but old
        // points are still trimmed. Zero means no attempt yet.
        if (!force && lastAttemptTimestampMs > 0L && snapshot.timestampMs - lastAttemptTimestampMs < GRAPH_SAMPLE_INTERVAL_MS) {
            trimOldPoints(snapshot.timestampMs)
            return PressureTrendRecordResult(false, null, false, lastStatus)
        }

        // Set before the quality checks, so a rejected sample also starts a new one-minute wait.
        lastAttemptTimestampMs = snapshot.timestampMs
        // Upstream quality rejection keeps the candidate pressure in the returned point for
        // reporting, but the point never enters graph history.
        if (snapshot.pressureQualityRejected || !snapshot.pressureQualityAccepted) {
            val note = snapshot.pressureQualityStatus.ifBlank { "pressure-quality rejected" }
            val point = PressureTrendPoint(
                timestampMs = snapshot.timestampMs,
                seaLevelPressureMb = snapshot.candidateSeaLevelPressureMb,
                accepted = false,
                note = note
            )
            rejectedCount += 1
            revision += 1
            lastStatus = "Rejected graph sample: $note"
            return PressureTrendRecordResult(true, point, false, note)
        }

        val point = PressureTrendPoint(snapshot.timestampMs, snapshot.seaLevelPressureMb, accepted = true, "accepted")
        // Range and jump checks compare against the last stored point, so they run only after
        // upstream quality has passed.
        val rejectionReason = rejectionReason(point)
        if (rejectionReason != null) {
            val rejectedPoint = point.copy(accepted = false, note = rejectionReason)
            rejectedCount += 1
            revision += 1
            lastStatus = "Rejected graph sample: $rejectionReason"
            return PressureTrendRecordResult(true, rejectedPoint, false, rejectionReason)
        }

        graphPoints.addLast(point)
        newestTimestampMs = snapshot.timestampMs
        trimOldPoints(snapshot.timestampMs)
        revision += 1
        lastStatus = "Graph sample captured"
        return PressureTrendRecordResult(true, point, true, lastStatus)
    }

    /**
     * Input is sorted and only accepted points are kept, preserving the time order that
     * trimOldPoints relies on. Setting the last attempt to the newest restored time delays the
     * next sample by one minute from it.
     */
    fun replaceAcceptedPoints(points: List<PressureTrendPoint>, status: String = "Restored graph history") {
        graphPoints.clear()
        points.sortedBy { it.timestampMs }.forEach { point ->
            if (point.accepted) graphPoints.addLast(point)
        }
        newestTimestampMs = graphPoints.lastOrNull()?.timestampMs ?: 0L
        lastAttemptTimestampMs = newestTimestampMs
        lastStatus = if (graphPoints.isEmpty()) "No graph samples restored" else status
        revision += 1
    }

    /**
     * Unlike a restore, this also zeroes rejectedCount.
     */
    fun clearForNewContext(status: String = "Graph segment reset for new pressure context") {
        graphPoints.clear()
        newestTimestampMs = 0L
        lastAttemptTimestampMs = 0L
        rejectedCount = 0
        lastStatus = status
        revision += 1
    }

    fun snapshot(
        nowMs: Long,
        isRecording: Boolean,
        hasPressureSensor: Boolean,
        visibleWindowMs: Long = GRAPH_VISIBLE_WINDOW_MS
    ): PressureTrendSnapshot {
        // coerceAtLeast keeps the window from being zero or negative. With nowMs 50,000,000 and
        // the default window, windowStart is 6,800,000. pointCount below counts all retained
        // points, not only the visible ones.
        val windowStart = nowMs - visibleWindowMs.coerceAtLeast(1L)
        return PressureTrendSnapshot(
            points = graphPoints.filter { it.timestampMs >= windowStart },
            newestTimestampMs = newestTimestampMs,
            pointCount = graphPoints.size,
            isRecording = isRecording,
            hasPressureSensor = hasPressureSensor,
            lastStatus = lastStatus,
            rejectedCount = rejectedCount
        )
    }

    private fun rejectionReason(point: PressureTrendPoint): String? {
        if (point.seaLevelPressureMb < GRAPH_MIN_REASONABLE_SEA_LEVEL_HPA ||
            point.seaLevelPressureMb > GRAPH_MAX_REASONABLE_SEA_LEVEL_HPA
        ) {
            return "sea-level pressure outside ${GRAPH_MIN_REASONABLE_SEA_LEVEL_HPA.toInt()}-${GRAPH_MAX_REASONABLE_SEA_LEVEL_HPA.toInt()} hPa"
        }
        // With no stored point there is nothing to jump from, so only the range check applies.
        val previous = graphPoints.lastOrNull() ?: return null
        val dt = point.timestampMs - previous.timestampMs
        val dp = abs(point.seaLevelPressureMb - previous.seaLevelPressureMb)
        // A dt of zero or less skips the jump check. Example: a reading 5 minutes after 1013.0 hPa
        // that shows 1019.5 gives dp 6.5 > 5 and is rejected as "short-term jump 6.50 hPa".
        if (dt in 1..GRAPH_SHORT_TERM_JUMP_WINDOW_MS && dp > GRAPH_MAX_SHORT_TERM_JUMP_HPA) {
            return "short-term jump ${String.format(Locale.US, "%.2f", dp)} hPa"
        }
        return null
    }

    /**
     * Removes from the front only, so points must be in ascending timestamp order.
     */
    private fun trimOldPoints(nowMs: Long) {
        val cutoff = nowMs - GRAPH_RETENTION_MS
        var removed = false
        while (graphPoints.isNotEmpty() && graphPoints.first().timestampMs < cutoff) {
            graphPoints.removeFirst()
            removed = true
        }
        // Revision changes only when something was actually removed, which avoids needless redraws
        // on throttled calls.
        if (removed) revision += 1
    }

    companion object {
        // Graph history and state are shared by all model instances.
        private val graphPoints = ArrayDeque<PressureTrendPoint>()
        /**
         * Compose state, so reads inside composition are tracked.
         */
        private val revisionState = mutableIntStateOf(0)
        private val newestTimestampState = mutableLongStateOf(0L)
        private val lastAttemptTimestampState = mutableLongStateOf(0L)
        private val rejectedCountState = mutableIntStateOf(0)
        private val lastStatusState = mutableStateOf("No graph samples yet")
    }
}
