package com.braletro.marinebarometer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun onRefElevationTextChange(refElevationText: MutableState<String>, it: String) {
    setRefElevationText(refElevationText, it)
}

@Composable
private fun RefElevationLabel(displayUnit: MutableState<Int>) {
    // Display unit 0 selects feet; any other value selects metres.
    Text(if (displayUnitOf(displayUnit) == 0) "Reference Elevation (ft)" else "Reference Elevation (m)")
}

private fun onQnhTextChange(qnhText: MutableState<String>, it: String) {
    setQnhText(qnhText, it)
}

@Composable
private fun QnhLabel(displayUnit: MutableState<Int>) {
    Text(if (displayUnitOf(displayUnit) == 0) "Calibration QNH (inHg)" else "Calibration QNH (hPa)")
}

// Read-only field: edits are ignored.
private fun onReadOnlyValueChange(it: String) {
}

// Read-only field: edits are ignored.
private fun onReadOnlyValueChange2(it: String) {
}

// Validates the entered elevation and QNH, then applies them as a new reference point.
private fun onApplyReferenceElevationClick(
    onApplyReferenceElevation: (Double, Float) -> String,
    refElevationText: MutableState<String>,
    displayUnit: MutableState<Int>,
    qnhText: MutableState<String>,
    displayedReferencePointCount: MutableState<Int>,
    statusText: MutableState<String>
) {
    val elevationFt = currentElevationFtOrNull(refElevationText, displayUnit)
    val qnhHpa = currentQnhHpaOrNull(qnhText, displayUnit)
    // Elevation is checked before QNH, so when both are invalid only the elevation message is
    // shown.
    val s = if (elevationFt == null) {
        "Invalid reference elevation."
    } else if (qnhHpa == null) {
        "Invalid calibration QNH."
    } else {
        // The count rises only when both values parse, and before the callback runs.
        setDisplayedReferencePointCount(displayedReferencePointCount, displayedReferencePointCountOf(displayedReferencePointCount) + 1)
        onApplyReferenceElevation(elevationFt, qnhHpa)
    }
    // Status is always overwritten: with an error message, or with the string the callback
    // returns.
    setStatusText(statusText, s)
}

private fun onSlopeTextChange(slopeText: MutableState<String>, statusText: MutableState<String>, it: String) {
    setSlopeText(slopeText, it)
    // Edits only change the displayed text; nothing is saved until Apply is pressed.
    setStatusText(statusText, "Manual coefficient edit pending. Press Apply to save the displayed values.")
}

private fun onInterceptTextChange(interceptText: MutableState<String>, statusText: MutableState<String>, it: String) {
    setInterceptText(interceptText, it)
    setStatusText(statusText, "Manual coefficient edit pending. Press Apply to save the displayed values.")
}

@Composable
private fun InterceptLabel(displayUnit: MutableState<Int>) {
    Text(if (displayUnitOf(displayUnit) == 0) "Calibration Intercept b (inHg)" else "Calibration Intercept b (hPa)")
}
