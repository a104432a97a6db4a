package com.braletro.marinebarometer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlin.math.roundToInt

/**
 * The RowScope receiver means this can only be called inside a Row, such as a button's content.
 */
@Composable
internal fun RowScope.MenuButtonLabel(label: String) {
    Text(label)
}

@Composable
fun DataDialog(
    sensor: PressureSensorManager,
    pressureLog: PressureLog,
    pressureUnit: Int,
    onDismiss: () -> Unit
) {
    // Without a pressure sensor only the logging section is shown, since every barometer,
    // calibration and altimeter value comes from the sensor.
    val dataText = if (!sensor.isSensorAvailable) {
        buildString {
            appendLine("The Marine Barometer requires a pressure sensor.")
            appendLine("This device does not have a pressure sensor.")
            appendLine()
            appendLine("Logging")
            appendLine("Log + Graph: ${if (pressureLog.isRecording) "ON" else "OFF"}")
            appendLine("Status: ${pressureLog.lastWriteStatus}")
        }
    } else {
        buildString {
            appendLine("Barometer")
            appendLine("Raw Pressure: ${formatDialogPressure(sensor.rawPressureMb, pressureUnit)}")
            appendLine("Corrected Pressure: ${formatDialogPressure(sensor.correctedPressureMb, pressureUnit)}")
            appendLine("Barometer Reading: ${formatDialogPressure(sensor.barometerSeaLevelPressureMb, pressureUnit)}")
            appendLine("Reference Needle: ${formatDialogPressure(sensor.barometerReferenceMb, pressureUnit)}")
            appendLine("Calibration Slope a: ${formatDialogSlope(sensor.calibrationSlopeA)}")
            // The intercept is an offset rather than an absolute pressure, so it goes through the
            // delta formatter. The slope a has no unit and ignores pressureUnit.
            appendLine("Calibration Intercept b: ${formatDialogPressureDelta(sensor.calibrationInterceptMb, pressureUnit)}")
            appendLine("Moving Avg Sea-Level: ${formatDialogPressure(sensor.movingAverageSeaLevelPressureMb, pressureUnit)}")
            appendLine()
            appendLine("Calibration")
            // pressureUnit is passed here too, so the pressure unit setting also decides how
            // elevation is shown.
            appendLine("Reference Elevation: ${formatDialogElevation(sensor.referenceElevationFt, pressureUnit)}")
            appendLine("Reference Points This Session: ${pressureLog.calibrationReferencePointCount}")
            appendLine()
            appendLine("Altimeter")
            appendLine("Altimeter Setting: ${formatDialogPressure(sensor.altimeterSettingMb, pressureUnit)}")
            appendLine("Altitude: ${formatDialogAltitude(sensor.altitudeFt, pressureUnit)}")
            // Vertical speed is always shown as whole feet per minute, whatever pressureUnit is.
            appendLine("VSI: ${sensor.verticalSpeedFpm.roundToInt()} fpm")
            appendLine("Sensor Available: Yes")
            appendLine()
            appendLine("Logging")
            appendLine("Log + Graph: ${if (pressureLog.isRecording) "ON" else "OFF"}")
            appendLine("Last Logged: ${formatDialogTimestamp(pressureLog.lastLoggedTimestampMs)}")
            appendLine("Rows This Session: ${pressureLog.sessionLoggedRowCount}")
            appendLine("Last Service Event: ${pressureLog.lastServiceEvent}")
            appendLine("Pressure Sample Age: ${formatDialogSampleAge(pressureLog.pressureSampleAgeMs)}")
            appendLine("Status: ${pressureLog.lastWriteStatus}")
            appendLine()
            appendLine("External Reference")
            // The external reading is always shown in mb. Its formatter takes no unit.
            appendLine("External Barometer (mb): ${formatDialogExternalBarometer(pressureLog.externalBarometerMb)}")
            appendLine("External Wind Speed: ${formatDialogWindSpeed(pressureLog.externalWindSpeedKph)}")
            appendLine("External Wind Direction: ${pressureLog.externalWindDirectionText}")
            appendLine("External Status: ${pressureLog.externalBarometerStatus}")
            appendLine()
            // Sensor metadata goes last, after a blank line, and may add any number of lines.
            sensor.sensorMetadataLines().forEach { line ->
                appendLine(line)
            }
        }
    }

    // DATA and ABOUT share this dialog, so both close through the same onDismiss.
    InfoDialog(title = "DATA", message = dataText, onDismiss = onDismiss)
}

@Composable
fun AboutDialog(
    version: String,
    onDismiss: () -> Unit
) {
    val aboutText = buildString {
        appendLine("Marine Barometer")
        appendLine("Beta Version $version")
        appendLine("This Beta version will expire on June 30, 2026.")
        appendLine("Please visit marinetools.example/barometer to check for a newer version.")
        appendLine("(c) 2026 - J. D. Harbor")
        appendLine()
        appendLine("Credits")
        appendLine("Software Design - J. D. Harbor")
        appendLine("Kotlin/Compose - ChatGPT")
        appendLine("Code Review and Debug - Jamie Harbor / ChatGPT")
    }

    InfoDialog(title = "ABOUT", message = aboutText, onDismiss = onDismiss)
}

@Composable
fun InfoDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit
) {
    // The confirm button and a dismiss request such as an outside tap both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { InfoDialogConfirmButton(onDismiss) },
        title = { Text(title) },
        text = { InfoDialogMessage(message) }
    )
}
