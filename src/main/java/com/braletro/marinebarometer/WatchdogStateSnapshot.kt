/*
 * Immutable copy of watchdog scheduling state, recording scheduled, due and fired times on both
 * elapsed and wall clocks, with generation counters.
 */
package com.braletro.marinebarometer

data class WatchdogStateSnapshot(
  val lastScheduledElapsedMs: Long,
  val nextDueElapsedMs: Long,
  val lastScheduledWallMs: Long,
  val nextDueWallMs: Long,
  val lastFiredElapsedMs: Long,
  val lastFiredWallMs: Long,
  val generation: Long,
  val missedLoggedGeneration: Long,
  val lastExactAlarmAllowed: Boolean
)
