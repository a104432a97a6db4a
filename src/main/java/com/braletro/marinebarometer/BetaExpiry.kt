package com.braletro.marinebarometer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Beta build validity; ISO dates compare correctly as plain strings. */
object BetaExpiry {
    const val VALID_THROUGH_DISPLAY = "September 30, 2026"
    const val VALID_THROUGH_ISO = "2026-09-30"

    fun isExpired(): Boolean {
        // SimpleDateFormat uses the device's default time zone, so the cutoff follows local
        // midnight.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The comparison is strict, so the valid-through day itself still runs; expiry begins the
        // next day.
        return today > VALID_THROUGH_ISO
    }
}
