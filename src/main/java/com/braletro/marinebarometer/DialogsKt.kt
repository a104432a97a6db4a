package com.braletro.marinebarometer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Scrollable body of the calibration dialog: the reference-point summary, the
// elevation, QNH, pressure and altitude fields, the apply button, the slope and
// intercept fields, the unit/action controls and the limits note.
@Composable
internal fun CalibrationDialogContent(
    hasPressureSensor: Boolean,
    currentRawPressureMb: Float,
    rawUncorrectedAltitudeText: String,
    displayedReferencePointCount: MutableState<Int>,
    refElevationText: MutableState<String>,
    displayUnit: MutableState<Int>,
    qnhText: MutableState<String>,
    onApplyReferenceElevation: (Float, Float) -> Unit,
    statusText: MutableState<String>,
    slopeText: MutableState<String>,
    interceptText: MutableState<String>,
    onToggleUnits: () -> Unit,
    onCompute: () -> Unit,
    onApply: (Float, Float) -> Unit
) {
    // The column scrolls because this many fields can be taller than the dialog on small screens.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // With the formula shown, a = 1.00 and b = +2.5 turn a filtered 1010.0 into a corrected
        // 1012.5.
        Text(
            "Manual-first calibration for Pcorr = a * Pfilt + b. One valid point computes offset only. Slope needs enough pressure spread."
        )
        Text(
            "Reference points this session: ${calibrationReferencePointCount(displayedReferencePointCount)}"
        )
        OutlinedTextField(
            value = calibrationRefElevationText(refElevationText),
            onValueChange = remember { { value -> refElevationChanged(refElevationText, value) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPressureSensor,
            readOnly = false,
            label = {
                Text(
                    "Reference elevation (${pressureUnitLabel(displayUnit)})"
                )
            }
        )
        OutlinedTextField(
            value = calibrationQnhText(qnhText),
            onValueChange = remember { { value -> qnhChanged(qnhText, value) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPressureSensor,
            readOnly = false,
            label = {
                Text("QNH (${pressureUnitLabel(displayUnit)})")
            }
        )
        // readOnly still needs an onValueChange, because the text field requires one even when the
        // user cannot type.
        OutlinedTextField(
            value = if (hasPressureSensor) {
                // The sensor value is held in millibars and converted only for display, so
                // switching units never changes the stored reading.
                formatDialogPressure(currentRawPressureMb, calibrationDisplayUnit(displayUnit))
            } else {
                "N/A"
            },
            onValueChange = remember { { value -> pressureFieldChanged(value) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPressureSensor,
            readOnly = true,
            label = { Text("Measured pressure") }
        )
        OutlinedTextField(
            value = rawUncorrectedAltitudeText,
            onValueChange = remember { { value -> rawAltitudeFieldChanged(value) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPressureSensor,
            readOnly = true,
            label = { Text("Raw altitude estimate") }
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = remember(onApplyReferenceElevation) {
                    {
                        applyReferenceElevation(
                            onApplyReferenceElevation,
                            refElevationText,
                            displayUnit,
                            qnhText,
                            displayedReferencePointCount,
                            statusText
                        )
                    }
                },
                enabled = hasPressureSensor
            ) {
                Text("Apply")
            }
        }
        OutlinedTextField(
            value = calibrationSlopeText(slopeText),
            onValueChange = remember { { value -> slopeChanged(slopeText, statusText, value) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPressureSensor,
            readOnly = false,
            label = { Text("Slope a") }
        )
        OutlinedTextField(
            value = calibrationInterceptText(interceptText),
            onValueChange = remember {
                { value -> interceptChanged(interceptText, statusText, value) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPressureSensor,
            readOnly = false,
            label = {
                Text("Intercept b (${pressureUnitLabel(displayUnit).lowercase()})")
            }
        )
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Passing the BoxWithConstraints scope lets the unit and action controls lay
            // themselves out against the available width.
            calibrationConstraintsContent(
                this,
                onToggleUnits,
                onCompute,
                onApply,
                refElevationText,
                displayUnit,
                interceptText,
                qnhText,
                statusText,
                slopeText,
                hasPressureSensor
            )
        }
        Text(calibrationStatusText(statusText))
        Text(
            "Hard limits: slope 0.90 to 1.10; intercept -100 to +100 hPa. Values outside the current S25/A5 expected range warn but are not blocked."
        )
    }
}
