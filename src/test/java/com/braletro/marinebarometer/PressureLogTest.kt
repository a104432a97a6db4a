package com.braletro.marinebarometer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PressureLogTest {
    private val log = PressureLog(app)
    private val minute = 60_000L
    private val t0 = 1_800_000_000_000L

    @Before
    fun setUp() = resetSharedState()

    /** Runs what the test left queued, so no Compose dispatch is lost when the looper resets. */
    @After
    fun settle() = Ui.idle()

    @Test
    fun rowRuleWritesFirstRowAtOnceThenOnDeltaOrMaxInterval() {
        log.isRecording = true
        assertFalse(log.logSnapshotIfDue(snapshot(t0, 1010f), GpsLogData()))
        assertTrue(log.lastWriteStatus.startsWith("No log folder selected"))

        log.logFolderUri = FolderDocumentsProvider.install()
        assertTrue(log.logSnapshotIfDue(snapshot(t0, 1010f), GpsLogData()))
        // A big move inside the minimum interval waits; after it, a move under the delta waits.
        assertFalse(log.logSnapshotIfDue(snapshot(t0 + 30_000L, 1012f), GpsLogData()))
        assertFalse(log.logSnapshotIfDue(snapshot(t0 + 2 * minute, 1010.1f), GpsLogData()))
        assertTrue(log.logSnapshotIfDue(snapshot(t0 + 2 * minute, 1010.2f), GpsLogData()))
        assertFalse(log.logSnapshotIfDue(snapshot(t0 + 11 * minute, 1010.2f), GpsLogData()))
        assertTrue(log.logSnapshotIfDue(snapshot(t0 + 12 * minute, 1010.2f), GpsLogData()))

        assertEquals(3, log.sessionLoggedRowCount)
        assertEquals(t0 + 12 * minute, log.lastLoggedTimestampMs)
        assertTrue(log.lastWriteStatus.startsWith("Row written to MarineBarometer/pressure_log_v3.csv"))
        val lines = FolderDocumentsProvider.logFile().readLines()
        assertEquals(4, lines.size)
        assertTrue(lines[0].startsWith("timestamp_ms,local_time,event_type"))
        assertTrue(lines[2].startsWith("${t0 + 2 * minute},"))

        // Switching on again starts a new session, whose first row is written at once.
        log.isRecording = false
        log.isRecording = true
        assertEquals(0, log.sessionLoggedRowCount)
        assertTrue(log.logSnapshotIfDue(snapshot(t0 + 13 * minute, 1010.2f), GpsLogData()))
    }

    @Test
    fun debugEventIsARowOfTheSameLog() {
        log.logFolderUri = FolderDocumentsProvider.install()
        log.appendDebugEvent(t0, "WATCHDOG_RECEIVER_START_SERVICE_FAILED", "1.9.0", "RECEIVER", false, "IllegalStateException; a, b")
        val row = FolderDocumentsProvider.logFile().readLines()[1]
        assertTrue(row.startsWith("$t0,"))
        assertTrue(row.contains(",WATCHDOG_RECEIVER_START_SERVICE_FAILED,1.9.0,RECEIVER,IDLE,\"IllegalStateException; a, b\",#N/A"))
    }

    @Test
    fun graphHistoryRoundTripsIntoTheTrendModelWithinTheWindow() {
        val now = t0 + GRAPH_VISIBLE_WINDOW_MS
        log.appendGraphPoint(PressureTrendPoint(t0 - minute, 1001f))
        log.appendGraphPoint(PressureTrendPoint(now - 2 * minute, 1002.5f))
        log.appendGraphPoint(PressureTrendPoint(now - minute, 1003f))

        val model = PressureTrendModel()
        model.replaceAcceptedPoints(PressureLog(app).loadGraphHistory(now))
        val points = model.snapshot(now, isRecording = false, hasPressureSensor = true).points
        assertEquals(listOf(1002.5f, 1003f), points.map { it.seaLevelPressureMb })
    }

    @Test
    fun trendComparisonWaitsFor45MinutesThenTakesTheSnapshotNearestThreeHours() {
        // One snapshot a minute is offered; only one per 5 minutes is kept.
        for (m in 0..40) log.recordTrendSnapshot(snapshot(t0 + m * minute, 1000f + m))
        assertNull(log.trendComparison(t0 + 44 * minute))
        assertEquals(0f, log.trendComparison(t0 + 45 * minute)!!.hoursAgo - 0.75f, 0.001f)

        for (m in 41..240) log.recordTrendSnapshot(snapshot(t0 + m * minute, 1000f + m))
        val comparison = PressureLog(app).trendComparison(t0 + 242 * minute)!!
        // Kept snapshots are 5 minutes apart: 60 is 182 minutes back, 65 is 177.
        assertEquals(t0 + 60 * minute, comparison.snapshot.timestampMs)
        assertEquals(182f / 60f, comparison.hoursAgo, 0.001f)
    }

    @Test
    fun calibrationPointsKeepTheNewestHundredAndAllGoToTheHistoryFile() {
        repeat(101) { i ->
            log.captureCalibrationReferencePoint(
                CalibrationReferencePoint(t0 + i, 0.0, 1013f, 1000f, 1000f + i, 1013f, "dev", "1.9.0", "CALIBRATE", "captured")
            )
        }
        assertEquals(100, PressureLog(app).calibrationReferencePointCount)
        assertEquals(1001f, log.calibrationReferencePoints.first().filteredPressureHpa)
        assertEquals(102, File(app.filesDir, "calibration_history.csv").readLines().size)
    }
}
