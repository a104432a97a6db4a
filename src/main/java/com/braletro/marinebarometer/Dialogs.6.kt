package com.braletro.marinebarometer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Switches the entry units and re-expresses the parsed entries in the new unit.
 */
private fun calibrationUnitsToggled(
    onToggleUnits: () -> Unit,
    refElevationText: MutableState<String>,
    displayUnit: MutableState<Int>,
    interceptText: MutableState<String>,
    qnhText: MutableState<String>,
    statusText: MutableState<String>
) {
    // All three entries are parsed before the unit flips, because parsing reads the text in the
    // current unit. An unparseable entry gives null and its text is left as typed.
    val elevationFt = currentElevationFtOrNull(refElevationText, displayUnit)
    val intercept = currentInterceptHpaOrNull(interceptText, displayUnit)
    val qnh = currentQnhHpaOrNull(qnhText, displayUnit)

    // Toggles between 0 and 1. Any value other than 0 switches to 0.
    val nextUnit = if (displayUnitOf(displayUnit) == 0) 1 else 0
    setDisplayUnit(displayUnit, nextUnit)

    // Reads the unit again after the switch, so the new text is written in the new unit.
    elevationFt?.let {
        setRefElevationText(
            refElevationText,
            initialReferenceElevationText(it, displayUnitOf(displayUnit))
        )
    }
    intercept?.let { setInterceptText(interceptText, formatPressureDeltaEntry(it, displayUnitOf(displayUnit))) }
    qnh?.let { setQnhText(qnhText, formatPressureEntry(it, displayUnitOf(displayUnit))) }

    setStatusText(
        statusText,
        "Units changed. Displayed coefficients are not changed numerically. Press Apply only if you want the displayed values saved."
    )
    // Called only after the entries have been rewritten in the new unit.
    onToggleUnits()
}

/**
 * Runs calibration fit and formats the returned result into status UI text.
 */
private fun calibrationComputeClicked(
    onCompute: () -> CalibrationComputeResult,
    statusText: MutableState<String>,
    slopeText: MutableState<String>,
    displayUnit: MutableState<Int>,
    interceptText: MutableState<String>
) {
    val result = onCompute()
    setStatusText(statusText, formatCalibrationComputeResult(result))
    // On a hard reject the status still shows the result, but the slope and intercept entries keep
    // their previous text.
    if (!result.hardReject) {
        // Locale.US keeps a '.' decimal point, which toFloatOrNull in the apply step can read
        // back.
        setSlopeText(slopeText, String.format(Locale.US, "%.5f", result.slopeA))
        setInterceptText(interceptText, formatPressureDeltaEntry(result.interceptB, displayUnitOf(displayUnit)))
    }
}

/**
 * Converts form entries into a validated slope/intercept pair and applies them.
 */
private fun calibrationApplyClicked(
    onApply: (Float, Float) -> String,
    slopeText: MutableState<String>,
    interceptText: MutableState<String>,
    displayUnit: MutableState<Int>,
    statusText: MutableState<String>
) {
    // The slope is checked first, so if both entries are invalid only the slope message is shown.
    val slopeValue = slopeTextOf(slopeText).toFloatOrNull()
    // onApply gets the value from currentInterceptHpaOrNull, not the displayed text in the current
    // unit.
    val interceptMb = currentInterceptHpaOrNull(interceptText, displayUnit)

    when {
        slopeValue == null -> setStatusText(statusText, "Invalid slope. Nothing applied.")
        interceptMb == null -> setStatusText(statusText, "Invalid intercept. Nothing applied.")
        else -> setStatusText(statusText, onApply(slopeValue, interceptMb))
    }
}

/**
 * Shows the dismiss action of the calibration dialog.
 */
@Composable
private fun calibrationDismissButton(
    onDismiss: () -> Unit
) {
    Button(onClick = onDismiss) {
        Text("Dismiss")
    }
}

/**
 * Shows the top-level app menu with navigation actions to section screens.
 */
@Composable
fun AppMenuDialog(
    onSetup: () -> Unit,
    onInstructions: () -> Unit,
    onData: () -> Unit,
    onTheory: () -> Unit,
    onCalibrate: () -> Unit,
    onHelp: () -> Unit,
    onAbout: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { },
        dismissButton = {
            Button(onClick = onDismiss) { Text("Dismiss") }
        },
        title = { Text("1EV APP MENU") },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 220.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                MenuButton("SETUP", onSetup)
                MenuButton("INSTRUCTIONS", onInstructions)
                MenuButton("DATA", onData)
                MenuButton("THEORY", onTheory)
                MenuButton("CALIBRATE", onCalibrate)
                MenuButton("HELP", onHelp)
                MenuButton("ABOUT", onAbout)
            }
        }
    )
}

/**
 * Full-width button used in the app menu.
 */
@Composable
private fun MenuButton(
    label: String,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(label)
    }
}
