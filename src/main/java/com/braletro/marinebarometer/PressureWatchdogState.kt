/*
 * Keeps the watchdog alarm's bookkeeping in a private SharedPreferences file: when the alarm was
 * last scheduled and last fired, and when it is next due, each on both the elapsed and the wall
 * clock, plus a generation counter. recordScheduled increments the generation and returns it.
 * recordFired stamps a firing, recordMissed notes which generation's miss was logged, and
 * recordCancelled clears the due times. read returns everything as one snapshot. Writes use apply,
 * so in-memory reads see them at once while the disk write happens in the background.
 */
package com.braletro.marinebarometer

import android.content.Context
import android.os.SystemClock

/**
 * Persisted alarm bookkeeping only. It is not logging settings and not sampling state.
 */
object PressureWatchdogState {
    private const val PREFS_NAME = "pressure_log_prefs"

    private const val LAST_WATCHDOG_SCHEDULED_ELAPSED_MS_KEY = "watchdog_last_scheduled_elapsed_ms"
    private const val NEXT_WATCHDOG_DUE_ELAPSED_MS_KEY = "watchdog_next_due_elapsed_ms"
    private const val LAST_WATCHDOG_SCHEDULED_WALL_MS_KEY = "watchdog_last_scheduled_wall_ms"
    private const val NEXT_WATCHDOG_DUE_WALL_MS_KEY = "watchdog_next_due_wall_ms"
    private const val LAST_WATCHDOG_FIRED_ELAPSED_MS_KEY = "watchdog_last_fired_elapsed_ms"
    private const val LAST_WATCHDOG_FIRED_WALL_MS_KEY = "watchdog_last_fired_wall_ms"
    private const val WATCHDOG_GENERATION_KEY = "watchdog_generation"
    private const val WATCHDOG_MISSED_LOGGED_GENERATION_KEY = "watchdog_missed_logged_generation"
    private const val LAST_EXACT_ALARM_ALLOWED_KEY = "watchdog_last_exact_alarm_allowed"

    /**
     * Keys that were never written read as 0 or false, so after a fresh install, or after a
     * cancel, the next due times read 0.
     */
    fun read(context: Context): WatchdogStateSnapshot {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return WatchdogStateSnapshot(
            lastScheduledElapsedMs = prefs.getLong(LAST_WATCHDOG_SCHEDULED_ELAPSED_MS_KEY, 0L),
            nextDueElapsedMs = prefs.getLong(NEXT_WATCHDOG_DUE_ELAPSED_MS_KEY, 0L),
            lastScheduledWallMs = prefs.getLong(LAST_WATCHDOG_SCHEDULED_WALL_MS_KEY, 0L),
            nextDueWallMs = prefs.getLong(NEXT_WATCHDOG_DUE_WALL_MS_KEY, 0L),
            lastFiredElapsedMs = prefs.getLong(LAST_WATCHDOG_FIRED_ELAPSED_MS_KEY, 0L),
            lastFiredWallMs = prefs.getLong(LAST_WATCHDOG_FIRED_WALL_MS_KEY, 0L),
            generation = prefs.getLong(WATCHDOG_GENERATION_KEY, 0L),
            missedLoggedGeneration = prefs.getLong(WATCHDOG_MISSED_LOGGED_GENERATION_KEY, 0L),
            lastExactAlarmAllowed = prefs.getBoolean(LAST_EXACT_ALARM_ALLOWED_KEY, false)
        )
    }

    fun recordScheduled(
        context: Context,
        triggerElapsedMs: Long,
        triggerWallMs: Long,
        canExact: Boolean
    ): Long {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Read, then increment: a stored generation of 4 gives 5, which is saved and returned.
        // With nothing stored, the first schedule gets 1.
        val generation = prefs.getLong(WATCHDOG_GENERATION_KEY, 0L) + 1L
        // The schedule stamps come from the clocks at call time, while the due times are the
        // caller's trigger values. The elapsed pair is unaffected by wall-clock changes.
        prefs.edit()
            .putLong(LAST_WATCHDOG_SCHEDULED_ELAPSED_MS_KEY, SystemClock.elapsedRealtime())
            .putLong(NEXT_WATCHDOG_DUE_ELAPSED_MS_KEY, triggerElapsedMs)
            .putLong(LAST_WATCHDOG_SCHEDULED_WALL_MS_KEY, System.currentTimeMillis())
            .putLong(NEXT_WATCHDOG_DUE_WALL_MS_KEY, triggerWallMs)
            .putLong(WATCHDOG_GENERATION_KEY, generation)
            .putBoolean(LAST_EXACT_ALARM_ALLOWED_KEY, canExact)
            .apply()
        return generation
    }

    fun recordFired(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the fired stamps change; the generation and due times stay, so read still shows
        // what this firing was scheduled as.
        prefs.edit()
            .putLong(LAST_WATCHDOG_FIRED_ELAPSED_MS_KEY, SystemClock.elapsedRealtime())
            .putLong(LAST_WATCHDOG_FIRED_WALL_MS_KEY, System.currentTimeMillis())
            .apply()
    }

    fun recordMissed(context: Context, generation: Long) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Stores the generation whose miss was logged and leaves the current generation unchanged.
        prefs.edit()
            .putLong(WATCHDOG_MISSED_LOGGED_GENERATION_KEY, generation)
            .apply()
    }

    fun recordCancelled(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Zeroes only the due times; the generation and the last scheduled and fired stamps
        // remain.
        prefs.edit()
            .putLong(NEXT_WATCHDOG_DUE_ELAPSED_MS_KEY, 0L)
            .putLong(NEXT_WATCHDOG_DUE_WALL_MS_KEY, 0L)
            .apply()
    }
}
