/*
 * Compile-time switches and limits for optional features; the external barometer values set the
 * scrape's overall timeout, poll spacing, poll count and page address.
 */
package com.braletro.marinebarometer

object FeatureFlags {
    const val ENABLE_EXTERNAL_BARO_SCRAPE = true
    const val ENABLE_GPS_LOGGING = true
    const val ENABLE_BACKGROUND_GPS = false

    const val GPS_CURRENT_FIX_MAX_AGE_MS = 60_000L
    const val EXTERNAL_BARO_TIMEOUT_MS = 15_000L
    const val EXTERNAL_BARO_POLL_INTERVAL_MS = 1_000L
    const val EXTERNAL_BARO_MAX_POLL_ATTEMPTS = 10

    const val EXTERNAL_BARO_SUMMARY_URL = "https://www.weatherlink.com/embeddablePage/show/YOUR_EMBED_ID/summary"
}
