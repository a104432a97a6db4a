package com.braletro.marinebarometer

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.WebView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** Keeps the newest WebView that loaded a page, so the test can play the page's part. */
@Implements(WebView::class)
class LatestWebViewShadow : ShadowWebView() {
    @RealObject
    lateinit var webView: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        latest = webView
    }

    companion object {
        var latest: WebView? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LatestWebViewShadow::class])
class PressureLoggingServiceTest {
    private val log = PressureLog(app)

    @Before
    fun setUp() {
        resetSharedState()
        PressureInput.install()
        log.logFolderUri = FolderDocumentsProvider.install()
        log.isRecording = true
    }

    /** Runs what the test left queued, so no Compose dispatch is lost when the looper resets. */
    @After
    fun settle() = Ui.idle()

    private fun startService() = Robolectric.buildService(PressureLoggingService::class.java).create().startCommand(0, 1)

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun rows() = FolderDocumentsProvider.logFile().readLines()

    @Test
    fun recordingWritesARowAndAGraphPointAndSchedulesTheWatchdog() {
        val controller = startService()
        assertTrue(PressureLoggingService.isVisibleServiceRunning())
        PressureInput.send(1000f)
        idleFor(30_000L)

        assertEquals(2, rows().size)
        assertTrue(rows()[1].contains(",PRESSURE,1.9.0,SERVICE,#N/A,#N/A,true,1000.00,1000.00,1000.00,1000.00,"))
        assertEquals(2, File(app.filesDir, "pressure_graph_v3.csv").readLines().size)
        assertTrue(log.lastServiceEvent.startsWith("cycle "))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(1L, PressureWatchdogState.read(app).generation)
        assertEquals(alarm.triggerAtTime, PressureWatchdogState.read(app).nextDueElapsedMs)

        // The alarm reaches the receiver, which starts the service with a tick that runs a cycle.
        alarm.operation!!.send()
        idleFor(10L)
        val tick = shadowOf(app).nextStartedService
        assertEquals(PressureLoggingService.ACTION_WATCHDOG_TICK, tick.action)
        controller.withIntent(tick).startCommand(0, 2)
        assertEquals(2L, PressureWatchdogState.read(app).generation)

        controller.destroy()
        assertFalse(PressureLoggingService.isVisibleServiceRunning())
        assertEquals(0L, PressureWatchdogState.read(app).nextDueElapsedMs)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun anAlarmLaterThanOneCycleIsLoggedOncePerGeneration() {
        val controller = startService()
        val late = Intent(app, PressureLoggingService::class.java)
            .setAction(PressureLoggingService.ACTION_WATCHDOG_TICK)
            .putExtra(PressureWatchdogReceiver.EXTRA_RECEIVER_DUE_ELAPSED_MS, 1_000L)
            .putExtra(PressureWatchdogReceiver.EXTRA_RECEIVER_ELAPSED_MS, 100_000L)
            .putExtra(PressureWatchdogReceiver.EXTRA_RECEIVER_GENERATION, 7L)
        controller.withIntent(late).startCommand(0, 2)
        controller.withIntent(late).startCommand(0, 3)
        assertEquals(1, rows().count { it.contains(",WATCHDOG_ALARM_LATE,") })
        assertEquals(7L, PressureWatchdogState.read(app).missedLoggedGeneration)
    }

    @Test
    fun theScrapedExternalReadingReachesThePressureLog() {
        startService()
        PressureInput.send(1000f)
        idleFor(30_000L)
        val webView = LatestWebViewShadow.latest!!
        assertEquals(FeatureFlags.EXTERNAL_BARO_SUMMARY_URL, shadowOf(webView).lastLoadedUrl)

        shadowOf(webView).webViewClient.onPageFinished(webView, FeatureFlags.EXTERNAL_BARO_SUMMARY_URL)
        idleFor(FeatureFlags.EXTERNAL_BARO_POLL_INTERVAL_MS)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"Summary\\nBarometer: 1,002.1 mb Wind: 18 km/h se\"")
        idleFor(10L)

        assertEquals("1002.1", log.externalBarometerMb)
        assertEquals("18.0", log.externalWindSpeedKph)
        assertEquals("SE", log.externalWindDirectionText)
        assertEquals("OK_BARO_WIND", log.externalBarometerStatus)
    }

    @Test
    fun aGpsFixReachesTheRow() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        startService()
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.6062
            longitude = -122.3321
            altitude = 100.0
            accuracy = 4.5f
            time = System.currentTimeMillis()
        })
        PressureInput.send(1000f)
        idleFor(30_000L)
        assertNotNull(rows()[1])
        assertTrue(rows()[1].contains(",328.1,-122.332100,47.606200,4.5,FIX; age="))
    }
}
