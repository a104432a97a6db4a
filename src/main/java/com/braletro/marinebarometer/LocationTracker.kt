/*
 * Tracks the device's GPS position and GNSS satellite status, and formats them as log strings.
 * start registers a location listener and, from Android N, a satellite status callback, both
 * running on the main looper. The callbacks only overwrite two volatile cache fields.
 * currentGpsLogData reads those caches when called and returns all-"#N/A" defaults if permission,
 * the GPS provider, fix age or accuracy fails its check. stop unregisters both listeners but
 * leaves the cached values in place.
 */
package com.braletro.marinebarometer

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale

class LocationTracker(context: Context) {
    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Written on the main looper and read by currentGpsLogData; volatile makes the newest
     * reference visible to other threads.
     */
    @Volatile private var latestLocation: Location? = null
    @Volatile private var latestGnssSummary: GnssSummary? = null
    /**
     * Keeps start and stop from registering or removing listeners twice.
     */
    private var listening = false

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            latestLocation = location
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    /**
     * GnssStatus.Callback needs API 24, so older devices get null and never produce a satellite
     * summary.
     */
    private val gnssCallback: GnssStatus.Callback? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        object : GnssStatus.Callback() {
            /**
             * Rebuilds the summary from scratch on each status. For example, 12 satellites with 7
             * used, seen across GPS and GALILEO, give 12, 7 and {GPS, GALILEO}.
             */
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                var used = 0
                val constellations = mutableSetOf<String>()
                for (i in 0 until status.satelliteCount) {
                    constellations.add(constellationName(status.getConstellationType(i)))
                    if (status.usedInFix(i)) used++
                }
                latestGnssSummary = GnssSummary(
                    visibleCount = status.satelliteCount,
                    usedInFixCount = used,
                    constellations = constellations
                )
            }
        }
    } else null

    @SuppressLint("MissingPermission")
    fun start() {
        if (listening) return
        // Returns with listening still false, so start can be called again after permission is
        // granted.
        if (!hasFineLocationPermission()) return

        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A 1000 ms interval and 0 m minimum distance deliver fixes even when the device
                // is stationary.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1_000L,
                    0f,
                    locationListener,
                    Looper.getMainLooper()
                )
                // Seeds the cache so a reading is possible before the first update and keeps the
                // old value if none is known; the age check in currentGpsLogData filters stale
                // seeds.
                latestLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: latestLocation
            }
            // Registers even when the GPS provider is disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssCallback != null) {
                locationManager.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
            }
            listening = true
        } catch (_: SecurityException) {
            listening = false
        } catch (_: Exception) {
            listening = false
        }
    }

    fun stop() {
        if (!listening) return
        // Each removal has its own try, so one failure cannot skip the other or the reset of
        // listening.
        try {
            locationManager.removeUpdates(locationListener)
        } catch (_: Exception) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssCallback != null) {
            try {
                locationManager.unregisterGnssStatusCallback(gnssCallback)
            } catch (_: Exception) {
            }
        }
        listening = false
    }

    fun currentGpsLogData(nowMs: Long): GpsLogData {
        if (!hasFineLocationPermission()) return GpsLogData()
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return GpsLogData()

        val location = latestLocation ?: return GpsLogData()
        // Location.time is wall-clock milliseconds, so nowMs must use the same base. A fix stamped
        // after nowMs is clamped to age 0.
        val ageMs = (nowMs - location.time).coerceAtLeast(0L)
        if (ageMs > FeatureFlags.GPS_CURRENT_FIX_MAX_AGE_MS) return GpsLogData()
        if (!location.hasAccuracy()) return GpsLogData()

        val altFt = if (location.hasAltitude()) {
            // Converts metres to feet, so 100 m gives "328.1".
            String.format(Locale.US, "%.1f", location.altitude * 3.280839895)
        } else {
            "#N/A"
        }
        // Locale.US keeps a dot as the decimal separator whatever the device language.
        val lon = String.format(Locale.US, "%.6f", location.longitude)
        val lat = String.format(Locale.US, "%.6f", location.latitude)
        val status = buildStatusString(location, ageMs)
        val acc = String.format(Locale.US, "%.1f", location.accuracy)
        return GpsLogData(
            gpsAltitudeFt = altFt,
            gpsLongitude = lon,
            gpsLatitude = lat,
            gpsAccuracyM = acc,
            gpsStatus = status
        )
    }

    /**
     * Produces output such as "FIX; age=2s; vacc=3.5m; vis=12; used=7; const=GPS+GALILEO". An age
     * of 2499 ms rounds to "2s". The satellite summary is not age-checked against the fix.
     */
    private fun buildStatusString(location: Location, ageMs: Long): String {
        val parts = mutableListOf<String>()
        parts.add("FIX")
        parts.add("age=${String.format(Locale.US, "%.0fs", ageMs / 1000.0)}")
        // Vertical accuracy needs API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            parts.add("vacc=${String.format(Locale.US, "%.1fm", location.verticalAccuracyMeters)}")
        }
        latestGnssSummary?.let { summary ->
            parts.add("vis=${summary.visibleCount}")
            parts.add("used=${summary.usedInFixCount}")
            if (summary.constellations.isNotEmpty()) {
                parts.add("const=${summary.constellations.joinToString("+")}")
            }
        }
        return parts.joinToString("; ")
    }

    private fun hasFineLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Any other constellation type maps to "OTHER", so several such types collapse into one set
     * entry.
     */
    private fun constellationName(type: Int): String = when (type) {
        GnssStatus.CONSTELLATION_GPS -> "GPS"
        GnssStatus.CONSTELLATION_SBAS -> "SBAS"
        GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
        GnssStatus.CONSTELLATION_QZSS -> "QZSS"
        GnssStatus.CONSTELLATION_BEIDOU -> "BEIDOU"
        GnssStatus.CONSTELLATION_GALILEO -> "GALILEO"
        GnssStatus.CONSTELLATION_IRNSS -> "IRNSS"
        else -> "OTHER"
    }
}
