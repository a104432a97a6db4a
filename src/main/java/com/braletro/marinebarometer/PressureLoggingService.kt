/*
 * Runs Log + Graph recording as a foreground service that samples its own pressure sensor on a
 * main-thread timer and sends each sample to the graph model, the trend history and the log.
 * onCreate builds the log and sensor, restores saved settings, and posts the first cycle, which
 * then reposts itself. Each cycle pushes a wakeup alarm further ahead, so the alarm's tick intent
 * reaches onStartCommand only when cycles stall; the tick reruns the cycle at once. onDestroy
 * undoes onCreate: handler, alarm, sensor, location and coroutine scope.
 */
package com.braletro.marinebarometer

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 30 s, half the graph's one-minute spacing, so no graph sample is skipped by timer jitter.
 */
private const val SAMPLING_CYCLE_MS = 30_000L
/**
 * Each cycle pushes the watchdog alarm this far ahead, so it fires only when cycles stop.
 */
private const val WATCHDOG_DELAY_MS = 4L * SAMPLING_CYCLE_MS
/**
 * The same id is used to create the channel and to build the notification.
 */
private const val NOTIFICATION_CHANNEL_ID = "pressure_logging"
/**
 * A fixed id means each goForeground call replaces the one ongoing notification instead of adding
 * another.
 */
private const val NOTIFICATION_ID = 1

/**
 * Reads every sensor property at call time, so one cycle works from a single consistent set of
 * values; altimeterReferencePressureMb is filled from altimeterSettingMb.
 */
internal fun buildCurrentPressureSnapshot(
    sensor: PressureSensorManager,
    nowTimestampMs: Long,
    appVersion: String
): PressureSnapshot {
    // The pressureQualityAccepted, Limited and Rejected fields hold the flags from the most recent
    // quality decision. The rejected and limited counts are running totals.
    return PressureSnapshot(
        timestampMs = nowTimestampMs,
        altimeterAltitudeFt = sensor.altitudeFt,
        rawPressureMb = sensor.rawPressureMb,
        filteredPressureMb = sensor.filteredPressureMb,
        correctedPressureMb = sensor.correctedPressureMb,
        seaLevelPressureMb = sensor.barometerSeaLevelPressureMb,
        calibrationSlopeA = sensor.calibrationSlopeA,
        calibrationInterceptMb = sensor.calibrationInterceptMb,
        referenceElevationFt = sensor.referenceElevationFt,
        altimeterSettingMb = sensor.altimeterSettingMb,
        altimeterMode = sensor.altimeterMode,
        altimeterLinkState = sensor.altimeterLinkState,
        altimeterReferencePressureMb = sensor.altimeterSettingMb,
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
        pressureQualityAccepted = sensor.pressureQualityAccepted,
        pressureQualityLimited = sensor.pressureQualityLimited,
        pressureQualityRejected = sensor.pressureQualityRejected
    )
}

/**
 * Log + Graph recording in the foreground: its own sensor, one sampling cycle every
 * SAMPLING_CYCLE_MS (graph sample, trend history, log row, external barometer), and a watchdog
 * alarm that restarts the cycle through PressureWatchdogReceiver when the process is stopped.
 */
class PressureLoggingService : Service() {
    /**
     * Both lateinit fields are set in onCreate, which Android runs before onStartCommand and
     * onDestroy.
     */
    private lateinit var sensor: PressureSensorManager
    private lateinit var pressureLog: PressureLog
    private val trendModel = PressureTrendModel()
    /**
     * Stays null when GPS logging is turned off by its feature flag, and the cycle then logs an
     * empty GpsLogData.
     */
    private var locationTracker: LocationTracker? = null
    /**
     * The main looper means cycles run on the same thread the Main-dispatched scope resumes on.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope, so later fetches can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var externalJob: Job? = null
    /**
     * The repost happens after runCycle returns, so the 30 s gap is measured from the end of each
     * cycle.
     */
    private val cycleRunnable = object : Runnable {
        override fun run() {
            runCycle()
            handler.postDelayed(this, SAMPLING_CYCLE_MS)
        }
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Preferences are restored before register(), and the metadata summary is copied to the log
     * after it.
     */
    override fun onCreate() {
        super.onCreate()
        pressureLog = PressureLog(this)
        sensor = PressureSensorManager(getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        BaroPreferences(this).restoreInto(sensor)
        sensor.register()
        pressureLog.sensorMetadataSummary = sensor.sensorMetadataSummary
        if (FeatureFlags.ENABLE_GPS_LOGGING) {
            locationTracker = LocationTracker(this).also { it.start() }
        }
        // The first cycle runs a full period after creation; only a watchdog tick runs one at
        // once.
        handler.postDelayed(cycleRunnable, SAMPLING_CYCLE_MS)
    }

    /**
     * A START_STICKY restart delivers a null intent, which counts as a non-tick start and so goes
     * foreground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val tick = intent?.action == ACTION_WATCHDOG_TICK
        // Ticks skip goForeground unless the receiver flagged a pending handoff, so an alarm that
        // wakes a running service does not re-post the notification.
        if (!tick || PressureWatchdogReceiver.consumeForegroundHandoffPending()) {
            goForeground()
        }
        if (!pressureLog.isRecording) {
            // A late alarm after LOG was switched off must not keep recording.
            PressureWatchdogReceiver.releaseReceiverWakeLock()
            stopSelf()
            return START_NOT_STICKY
        }
        // Removing the pending callback before running the cycle leaves exactly one repost queued,
        // because run() schedules the next cycle itself.
        if (tick) {
            logMissedWatchdog(intent)
            handler.removeCallbacks(cycleRunnable)
            cycleRunnable.run()
            PressureWatchdogReceiver.releaseReceiverWakeLock()
        } else {
            // A plain start only records the event; cycle timing still comes from onCreate's post.
            pressureLog.lastServiceEvent = "started " + clockText(System.currentTimeMillis())
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Stops the loop first so no cycle can schedule a fresh alarm after the cancel.
        handler.removeCallbacks(cycleRunnable)
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(watchdogPendingIntent())
        PressureWatchdogState.recordCancelled(this)
        sensor.unregister()
        locationTracker?.stop()
        scope.cancel()
        pressureLog.lastServiceEvent = "stopped " + clockText(System.currentTimeMillis())
        // Cleared here and set in goForeground, so other components see whether the notification
        // is up.
        visibleServiceRunning = false
        super.onDestroy()
    }

    private fun goForeground() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL_ID, "Log + Graph", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Marine Barometer")
            .setContentText("Log + Graph is recording")
            .setOngoing(true)
            .build()
        // The location type needs the location permission; without it the service records as data sync.
        val type = if (hasFineLocation()) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        }
        // ServiceCompat passes the service type only on platform versions that accept one.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        visibleServiceRunning = true
    }

    private fun hasFineLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * One sampling cycle: graph sample, trend history, log row (with GPS and the last external
     * reading), the next external fetch after a logged row, and the next watchdog alarm.
     */
    private fun runCycle() {
        // Wall-clock time stamps the data; the watchdog uses elapsedRealtime instead.
        val nowMs = System.currentTimeMillis()
        val snapshot = buildCurrentPressureSnapshot(sensor, nowMs, MAIN_APP_VERSION)
        // isRecording is passed as true because onStartCommand stops the service when logging is
        // off; a graph point is appended only if accepted and non-null.
        val graphResult = trendModel.recordSampleIfDueWithResult(snapshot, isRecording = true)
        if (graphResult.accepted) graphResult.point?.let { pressureLog.appendGraphPoint(it) }
        // The trend history gets every cycle's snapshot, whether or not a graph point was due.
        pressureLog.recordTrendSnapshot(snapshot)
        val gps = locationTracker?.currentGpsLogData(nowMs) ?: GpsLogData()
        // logSnapshotIfDue runs first and always, so the row is logged even with scraping
        // disabled; a fetch starts only after a row was actually written.
        if (pressureLog.logSnapshotIfDue(snapshot, gps) && FeatureFlags.ENABLE_EXTERNAL_BARO_SCRAPE) {
            fetchExternalBarometer()
        }
        pressureLog.pressureSampleAgeMs = sensor.pressureSampleAgeMs()
        pressureLog.lastServiceEvent = "cycle " + clockText(nowMs)
        // Done last so every completed cycle moves the alarm 120 s (4 × 30 s) ahead.
        scheduleWatchdog()
    }

    private fun fetchExternalBarometer() {
        // Skips a fetch while the previous one is still running, so fetches never overlap.
        if (externalJob?.isActive == true) return
        externalJob = scope.launch {
            // The result is stored whenever the fetch finishes, possibly after later cycles have
            // run.
            pressureLog.setExternalBarometerData(ExternalBarometerScraper(this@PressureLoggingService).fetchExternalBarometerData())
        }
    }

    private fun scheduleWatchdog() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // elapsedRealtime keeps counting in deep sleep, matching the ELAPSED_REALTIME_WAKEUP
        // clock.
        val triggerElapsedMs = SystemClock.elapsedRealtime() + WATCHDOG_DELAY_MS
        // Without exact-alarm permission the inexact variant is used, so the tick may arrive
        // later.
        val canExact = AlarmManagerCompat.canScheduleExactAlarms(alarmManager)
        if (canExact) {
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerElapsedMs, watchdogPendingIntent())
        } else {
            AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerElapsedMs, watchdogPendingIntent())
        }
        // Stores both the elapsed trigger time and a wall-clock estimate, plus whether the alarm
        // was exact.
        PressureWatchdogState.recordScheduled(this, triggerElapsedMs, System.currentTimeMillis() + WATCHDOG_DELAY_MS, canExact)
    }

    /**
     * A fixed request code and intent resolve to the same PendingIntent each time, so each
     * scheduling replaces the earlier alarm.
     */
    private fun watchdogPendingIntent(): PendingIntent = PendingIntent.getBroadcast(
        this,
        0,
        Intent(this, PressureWatchdogReceiver::class.java).setAction(PressureWatchdogReceiver.ACTION_WATCHDOG_ALARM),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * An alarm that fired more than one cycle after its due time is logged once per generation.
     */
    private fun logMissedWatchdog(intent: Intent) {
        val dueElapsedMs = intent.getLongExtra(PressureWatchdogReceiver.EXTRA_RECEIVER_DUE_ELAPSED_MS, 0L)
        val firedElapsedMs = intent.getLongExtra(PressureWatchdogReceiver.EXTRA_RECEIVER_ELAPSED_MS, 0L)
        val generation = intent.getLongExtra(PressureWatchdogReceiver.EXTRA_RECEIVER_GENERATION, 0L)
        // Example: due 100 000, fired 145 000 gives 45 000 ms late and is logged; fired 120 000
        // gives 20 000 and is not.
        val lateMs = firedElapsedMs - dueElapsedMs
        // Missing extras read as 0, and a zero due time skips the check.
        if (dueElapsedMs <= 0L || lateMs <= SAMPLING_CYCLE_MS) return
        // A generation that was already logged as missed is not logged again.
        if (PressureWatchdogState.read(this).missedLoggedGeneration == generation) return
        PressureWatchdogState.recordMissed(this, generation)
        pressureLog.appendDebugEvent(
            timestampMs = System.currentTimeMillis(),
            type = "WATCHDOG_ALARM_LATE",
            appVersion = MAIN_APP_VERSION,
            source = "SERVICE",
            serviceState = pressureLog.isLogging(),
            errorSummary = "late=${lateMs}ms generation=$generation"
        )
    }

    companion object {
        const val ACTION_WATCHDOG_TICK = "com.braletro.marinebarometer.action.WATCHDOG_TICK"

        /**
         * Volatile so a read from another thread sees the latest write.
         */
        @Volatile
        private var visibleServiceRunning = false

        fun isVisibleServiceRunning(): Boolean = visibleServiceRunning
    }
}
