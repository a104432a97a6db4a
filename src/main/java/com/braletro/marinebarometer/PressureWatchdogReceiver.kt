/*
 * Wakes the logging service when the watchdog alarm fires. onReceive stamps both clocks, takes a
 * partial wake lock of up to 30 s, records the firing in PressureWatchdogState, and starts
 * PressureLoggingService with a tick action. The tick's extras carry those stamps, the wake-lock
 * result, and the scheduled generation and due times. A companion flag tells the service whether
 * it was started through the foreground path, and the companion's public functions let the lock be
 * released outside onReceive. If the start call throws, the flag is cleared, the lock is released
 * and a debug row is appended to PressureLog.
 */
package com.braletro.marinebarometer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat

/**
 * Minimal alarm landing receiver for the independent watchdog path.
 *
 * This receiver starts only the logging service. It does not evaluate the barometer,
 * calculate QNH, update graph state, or file bug reports.
 */
class PressureWatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val appContext = context.applicationContext
        // Both clocks are read first, before the wake lock and the preference write, so the stamps
        // mark when the broadcast arrived rather than when the start call ran.
        val receiverWallMs = System.currentTimeMillis()
        val receiverElapsedMs = SystemClock.elapsedRealtime()

        // On success the lock stays held after onReceive returns; it ends on
        // releaseReceiverWakeLock or at the 30 s timeout.
        val acquired = acquireReceiverWakeLock(appContext)
        PressureWatchdogState.recordFired(appContext)

        val action = intent?.action ?: "#N/A"
        // Read after recordFired, so the snapshot's fired times belong to this firing, while the
        // generation and due times come from the last schedule.
        val watchdog = PressureWatchdogState.read(appContext)
        val visibleService = PressureLoggingService.isVisibleServiceRunning()
        val serviceStartIntent = Intent(appContext, PressureLoggingService::class.java)
            .setAction(PressureLoggingService.ACTION_WATCHDOG_TICK)
            .putExtra(EXTRA_RECEIVER_WALL_MS, receiverWallMs)
            .putExtra(EXTRA_RECEIVER_ELAPSED_MS, receiverElapsedMs)
            .putExtra(EXTRA_RECEIVER_WAKELOCK_ACQUIRED, acquired)
            .putExtra(EXTRA_RECEIVER_ACTION, action)
            .putExtra(EXTRA_RECEIVER_GENERATION, watchdog.generation)
            .putExtra(EXTRA_RECEIVER_DUE_ELAPSED_MS, watchdog.nextDueElapsedMs)
            .putExtra(EXTRA_RECEIVER_DUE_WALL_MS, watchdog.nextDueWallMs)

        try {
            // An already visible service needs no foreground handoff.
            if (visibleService) {
                appContext.startService(serviceStartIntent)
            } else {
                // The flag is raised before the start call, so it is already set when the service
                // calls consumeForegroundHandoffPending.
                foregroundHandoffPending = true
                ContextCompat.startForegroundService(appContext, serviceStartIntent)
            }
        } catch (t: Throwable) {
            foregroundHandoffPending = false
            val released = releaseReceiverWakeLock()
            val log = PressureLog(appContext)
            val timestampMs = System.currentTimeMillis()
            val logging = log.isLogging()
            // The summary reads, for example, "IllegalStateException; action=... generation=5;
            // receiverWakeLockReleased=true". Anonymous classes have a null simpleName and fall
            // back to Throwable.
            val errorSummary = "${t::class.simpleName ?: Throwable::class.java.simpleName}; action=$action generation=${watchdog.generation}; receiverWakeLockReleased=$released"
            log.appendDebugEvent(
                timestampMs = timestampMs,
                type = "WATCHDOG_RECEIVER_START_SERVICE_FAILED",
                appVersion = WATCHDOG_APP_VERSION,
                source = "RECEIVER",
                serviceState = logging,
                errorSummary = errorSummary
            )
        }
    }

    companion object {
        const val ACTION_WATCHDOG_ALARM = "com.braletro.marinebarometer.action.WATCHDOG_ALARM"

        const val EXTRA_RECEIVER_WALL_MS = "receiverWallMs"
        const val EXTRA_RECEIVER_ELAPSED_MS = "receiverElapsedMs"
        const val EXTRA_RECEIVER_WAKELOCK_ACQUIRED = "receiverWakeLockAcquired"
        const val EXTRA_RECEIVER_ACTION = "receiverAction"
        const val EXTRA_RECEIVER_GENERATION = "receiverGeneration"
        const val EXTRA_RECEIVER_DUE_ELAPSED_MS = "receiverDueElapsedMs"
        const val EXTRA_RECEIVER_DUE_WALL_MS = "receiverDueWallMs"

        private const val RECEIVER_WAKELOCK_TIMEOUT_MS = 30_000L
        private const val WATCHDOG_APP_VERSION = "1.9.0"

        /**
         * Shared by every broadcast in the process and reached only through the synchronized
         * companion functions.
         */
        private var receiverWakeLock: PowerManager.WakeLock? = null

        @Volatile
        private var foregroundHandoffPending = false

        @Synchronized
        fun consumeForegroundHandoffPending(): Boolean {
            val pending = foregroundHandoffPending
            foregroundHandoffPending = false
            return pending
        }

        @Synchronized
        fun clearForegroundHandoffPending() {
            foregroundHandoffPending = false
        }

        @Synchronized
        fun acquireReceiverWakeLock(context: Context): Boolean {
            return try {
                if (receiverWakeLock?.isHeld == true) return true
                val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                receiverWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "MarineBarometer::WatchdogReceiverWakeLock"
                ).apply {
                    setReferenceCounted(false)
                    acquire(RECEIVER_WAKELOCK_TIMEOUT_MS)
                }
                true
            } catch (e: Throwable) {
                receiverWakeLock = null
                false
            }
        }

        @Synchronized
        fun releaseReceiverWakeLock(): Boolean {
            val wakeLock = receiverWakeLock ?: return false
            var released = false
            if (wakeLock.isHeld) {
                try {
                    wakeLock.release()
                    released = true
                } catch (e: RuntimeException) {
                    released = false
                }
            }
            receiverWakeLock = null
            return released
        }
    }
}
