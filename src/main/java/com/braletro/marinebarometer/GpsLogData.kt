/*
 * Holds GPS log fields as preformatted strings, each defaulting to "#N/A" when no value applies.
 */
package com.braletro.marinebarometer

data class GpsLogData(
    val gpsAltitudeFt: String = "#N/A",
    val gpsLongitude: String = "#N/A",
    val gpsLatitude: String = "#N/A",
    val gpsAccuracyM: String = "#N/A",
    val gpsStatus: String = "#N/A"
)
