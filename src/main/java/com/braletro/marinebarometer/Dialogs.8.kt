package com.braletro.marinebarometer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

// Text formatting helpers for pressure, elevation, altitude, sample age and
// calibration results, plus the small composable bodies used by the info dialog.
// Pressure unit 0 means inHg / feet; any other value means hPa / metres.
@Composable
private fun InfoDialogMessage(message: String) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(message)
    }
}

@Composable
private fun InfoDialogDismissButton(onDismiss: () -> Unit) {
    Button(onClick = onDismiss) {
        Text("OK")
    }
}

private fun formatDialogPressure(mb: Float, pressureUnit: Int): String =
    if (pressureUnit == 0) {
        // Locale.US keeps a decimal point whatever the device locale.
        String.format(Locale.US, "%.2f inHg", Atmosphere.mbToInHg(mb))
    } else {
        String.format(Locale.US, "%.2f hPa", mb)
    }

private fun formatDialogPressureDelta(mb: Float, pressureUnit: Int): String =
    if (pressureUnit == 0) {
        String.format(Locale.US, "%+.2f inHg", Atmosphere.mbToInHg(mb))
    } else {
        String.format(Locale.US, "%+.2f hPa", mb)
    }

private fun formatDialogSlope(value: Float): String =
    String.format(Locale.US, "%.5f", value)

private fun formatDialogWindSpeed(value: String): String =
    if (value == "#N/A") value else "$value km/h"

private fun formatDialogSampleAge(ageMs: Long): String = when {
    // A negative age means no sample has arrived yet.
    ageMs < 0L -> "waiting for first sample"
    // Checked before the numeric branches, so the stale marker never shows as a huge minute count.
    ageMs == Long.MAX_VALUE -> "stale / unavailable"
    ageMs < 1_000L -> "< 1 s"
    // Integer division truncates, so 59_999 ms shows as "59s".
    ageMs < 60_000L -> "${ageMs / 1_000L}s"
    else -> String.format(Locale.US, "%.1f min", ageMs / 60_000.0)
}

private fun formatDialogTimestamp(timestampMs: Long): String =
    if (timestampMs == 0L) {
        "none yet"
    } else {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(timestampMs))
    }

private fun formatDialogExternalBarometer(value: String): String =
    if (value == "#N/A") value else "$value mb"

private fun initialReferenceElevationText(referenceElevationFt: Double, pressureUnit: Int): String =
    if (pressureUnit == 0) {
        String.format("%.0f", referenceElevationFt)
    } else {
        // 3.28084 ft per metre, so 1000 ft shows as "305".
        String.format("%.0f", referenceElevationFt / 3.28084)
    }

/**
 * This is the inverse of initialReferenceElevationText. Elevation is always stored in feet, and
 * 100 m becomes 328.084 ft.
 */
private fun displayElevationToFeet(value: Double, pressureUnit: Int): Double =
    if (pressureUnit == 0) value else value * 3.28084

private fun formatDialogElevation(elevationFt: Double, pressureUnit: Int): String =
    if (pressureUnit == 0) {
        String.format("%d ft", elevationFt.roundToInt())
    } else {
        String.format("%d m", (elevationFt / 3.28084).roundToInt())
    }

private fun formatDialogAltitude(altitudeFt: Double, pressureUnit: Int): String =
    if (pressureUnit == 0) {
        String.format("%d ft", altitudeFt.roundToInt())
    } else {
        String.format("%d m", (altitudeFt / 3.28084).roundToInt())
    }

private fun formatPressureEntry(mb: Float, pressureUnit: Int): String =
    if (pressureUnit == 0) {
        String.format(Locale.US, "%.2f", Atmosphere.mbToInHg(mb))
    } else {
        String.format(Locale.US, "%.2f", mb)
    }

/**
 * Unlike formatDialogPressureDelta, this has no unit and no forced sign, so the text field holds a
 * bare number.
 */
private fun formatPressureDeltaEntry(mb: Float, pressureUnit: Int): String =
    if (pressureUnit == 0) {
        String.format(Locale.US, "%.2f", Atmosphere.mbToInHg(mb))
    } else {
        String.format(Locale.US, "%.2f", mb)
    }

/**
 * This is the inverse of formatPressureEntry. Entered text is inHg when the unit is 0 and is
 * stored in hPa.
 */
private fun displayPressureToHpa(value: Float, pressureUnit: Int): Float =
    if (pressureUnit == 0) Atmosphere.inHgToMb(value) else value

private fun formatCalibrationComputeResult(result: CalibrationComputeResult): String {
    val residual = result.rmsResidualHpa?.let { String.format(Locale.US, ", RMS %.3f hPa", it) }.orEmpty()
    val rSquared = result.rSquared?.let { String.format(Locale.US, ", R2 %.5f", it) }.orEmpty()
    // The warning is dropped on a hard reject because nothing is applied then.
    val warning = if (result.softWarning && !result.hardReject) {
        " Warning: outside preferred test range or low span."
    } else {
        ""
    }
    val applied = if (result.hardReject) {
        " Nothing applied."
    } else {
        " Computed values are shown but not saved yet. Press Apply to save them."
    }
    return "${result.status} Points ${result.pointCount}, span ${String.format(Locale.US, "%.2f", result.pressureSpanHpa)} hPa$residual$rSquared.$warning$applied"
}
