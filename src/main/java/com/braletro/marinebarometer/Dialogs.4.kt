package com.braletro.marinebarometer

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.util.Locale

@Composable
fun CalibrationDialog(
    currentReferenceElevationFt: Double,
    currentCalibrationSlopeA: Float,
    currentCalibrationInterceptMb: Float,
    currentQnhMb: Float,
    currentRawPressureMb: Float,
    currentFilteredPressureMb: Float,
    hasPressureSensor: Boolean,
    referencePointCount: Int,
    pressureUnit: Int,
    onToggleUnits: () -> Unit,
    onApplyReferenceElevation: (Double, Float) -> String,
    onCompute: () -> CalibrationComputeResult,
    onApply: (Float, Float) -> String,
    onDismiss: () -> Unit
) {
    // Remembered without a key, so later changes to pressureUnit do not reset the dialog's unit.
    // Only the dialog's own state changes it after opening.
    val displayUnit = remember { mutableStateOf(pressureUnit) }
    // All initial texts are formatted once, in the unit shown when the dialog opens. Recomposition
    // does not overwrite user edits.
    val refElevationText = remember {
        mutableStateOf(initialReferenceElevationText(currentReferenceElevationFt, displayUnitOf(displayUnit)))
    }
    val qnhText = remember { mutableStateOf(formatPressureEntry(currentQnhMb, displayUnitOf(displayUnit))) }
    // The slope has no unit, so it is never converted. Locale.US keeps '.' as the decimal
    // separator, which toFloatOrNull can parse back.
    val slopeText = remember { mutableStateOf(String.format(Locale.US, "%.5f", currentCalibrationSlopeA)) }
    val interceptText = remember { mutableStateOf(formatPressureDeltaEntry(currentCalibrationInterceptMb, displayUnitOf(displayUnit))) }
    val statusText = remember {
        mutableStateOf("No pending computation. Capture a reference point, then Compute. Press Apply only when you want the displayed coefficients saved.")
    }
    // This is a local copy, so the shown count can change without the caller recomposing with a
    // new referencePointCount.
    val displayedReferencePointCount = remember { mutableStateOf(referencePointCount) }

    // Falls back to the stored QNH while the entered text does not parse.
    val qnh = currentQnhHpaOrNull(qnhText, displayUnit) ?: currentQnhMb
    // Without a sensor there is no reading to convert, so the text is fixed as "N/A".
    val rawUncorrectedAltitudeText = if (!hasPressureSensor) {
        "N/A"
    } else {
        // This uses the filtered pressure and the entered QNH, falling back to the stored QNH.
        formatDialogAltitude(
            Atmosphere.pressureToAltitudeFt(
                currentFilteredPressureMb,
                qnh
            ),
            displayUnitOf(displayUnit)
        )
    }

    // Done and an outside tap both only call onDismiss. Nothing in this function commits the
    // edited values.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        dismissButton = { TextButton(onClick = {}, enabled = false) { Text("") } },
        title = { Text("Calibration") },
        text = {
            calibrationDialogContent(
                hasPressureSensor = hasPressureSensor,
                currentRawPressureMb = currentRawPressureMb,
                rawUncorrectedAltitudeText = rawUncorrectedAltitudeText,
                displayedReferencePointCount = displayedReferencePointCount,
                refElevationText = refElevationText,
                displayUnit = displayUnit,
                qnhText = qnhText,
                onApplyReferenceElevation = onApplyReferenceElevation,
                statusText = statusText,
                slopeText = slopeText,
                interceptText = interceptText,
                onToggleUnits = onToggleUnits,
                onCompute = onCompute,
                onApply = onApply
            )
        }
    )
}

// Accessors for the dialog's remembered state.
private fun displayUnitOf(state: MutableState<Int>): Int = state.value
private fun setDisplayUnit(state: MutableState<Int>, value: Int) { state.value = value }
private fun refElevationTextOf(state: MutableState<String>): String = state.value
private fun setRefElevationText(state: MutableState<String>, value: String) { state.value = value }
private fun qnhTextOf(state: MutableState<String>): String = state.value
private fun setQnhText(state: MutableState<String>, value: String) { state.value = value }
private fun slopeTextOf(state: MutableState<String>): String = state.value
private fun setSlopeText(state: MutableState<String>, value: String) { state.value = value }
private fun interceptTextOf(state: MutableState<String>): String = state.value
private fun setInterceptText(state: MutableState<String>, value: String) { state.value = value }
private fun statusTextOf(state: MutableState<String>): String = state.value
private fun setStatusText(state: MutableState<String>, value: String) { state.value = value }
private fun displayedReferencePointCountOf(state: MutableState<Int>): Int = state.value
private fun setDisplayedReferencePointCount(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Returns null for empty or unparseable text, including a comma decimal such as "12,5". Otherwise
 * the value is read in the display unit and converted to feet.
 */
private fun currentElevationFtOrNull(
    refElevationText: MutableState<String>,
    displayUnit: MutableState<Int>
): Double? = refElevationTextOf(refElevationText).toDoubleOrNull()?.let {
    displayElevationToFeet(it, displayUnitOf(displayUnit))
}

/**
 * The text is in the display unit and is converted to hPa. Returns null if it does not parse.
 */
private fun currentQnhHpaOrNull(
    qnhText: MutableState<String>,
    displayUnit: MutableState<Int>
): Float? = qnhTextOf(qnhText).toFloatOrNull()?.let { displayPressureToHpa(it, displayUnitOf(displayUnit)) }

private fun currentInterceptHpaOrNull(
    interceptText: MutableState<String>,
    displayUnit: MutableState<Int>
): Float? = interceptTextOf(interceptText).toFloatOrNull()?.let { displayPressureToHpa(it, displayUnitOf(displayUnit)) }
