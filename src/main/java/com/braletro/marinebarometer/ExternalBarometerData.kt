/*
 * External barometer and wind readings kept as text, each defaulting to "#N/A" until a value is
 * given.
 */
package com.braletro.marinebarometer

data class ExternalBarometerData(
    val externalBarometerMb: String = "#N/A",
    val externalWindSpeedKph: String = "#N/A",
    val externalWindDirectionText: String = "#N/A",
    val externalBarometerStatus: String = "#N/A"
)
