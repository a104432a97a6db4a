package com.braletro.marinebarometer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun PressureSettingDialog(
    title: String,
    preview: AltimeterPreview?,
    currentMarineBarometerMb: Float,
    referenceElevationFt: Double,
    hasPressureSensor: Boolean,
    pressureUnit: Int,
    initialMode: AltimeterMode,
    initialLinkState: AltimeterLinkState,
    initialQneSelected: Boolean,
    onDismiss: () -> Unit,
    onApplyReference: (AltimeterMode, AltimeterLinkState, Float) -> Unit,
    onApplyQne: () -> Unit
) {
    // Seeded once from the initial arguments. Later changes to those arguments are ignored while
    // the dialog stays composed.
    var selectedMode by remember { mutableStateOf(initialMode) }
    var selectedLinkState by remember { mutableStateOf(initialLinkState) }
    var qneSelected by remember { mutableStateOf(initialQneSelected) }
    var userTouchedSetting by remember { mutableStateOf(false) }
    var text by remember {
        mutableStateOf(
            formatPressureForDisplay(
                linkedPlacePressureMb(
                    preview = preview,
                    currentMarineBarometerMb = currentMarineBarometerMb,
                    referenceElevationFt = referenceElevationFt,
                    mode = initialMode,
                    linkState = initialLinkState
                ),
                pressureUnit,
                preserveLegacyOneDecimal = true
            )
        )
    }
    // Re-runs when the reading, elevation, unit or preview changes. It only overwrites the text
    // while the user hasn't edited it and QNE isn't chosen, so a typed value or the QNE value is
    // never replaced. Mode and link changes aren't keys; setModeAndRefresh and toggleLinkState
    // handle those.
    LaunchedEffect(currentMarineBarometerMb, referenceElevationFt, pressureUnit, preview) {
        if (!userTouchedSetting && !qneSelected) {
            text = formatPressureForDisplay(
                linkedPlacePressureMb(
                    preview = preview,
                    currentMarineBarometerMb = currentMarineBarometerMb,
                    referenceElevationFt = referenceElevationFt,
                    mode = selectedMode,
                    linkState = selectedLinkState
                ),
                pressureUnit,
                preserveLegacyOneDecimal = true
            )
        }
    }
    // Null when the text doesn't parse in the current unit. Apply stays disabled then.
    val enteredPressureMb = parsePressureInputValue(text, pressureUnit)
    val settingLabel = "Setting (${pressureUnit.unitLabel()})"

    // The first manual edit while on the QNE preset switches back to a linked QNH setting.
    fun markUserEditedSetting(value: String) {
        if (!userTouchedSetting) {
            // Both flags are checked, since the mode can be QNE without qneSelected set, e.g. when
            // it starts that way.
            if (qneSelected || selectedMode == AltimeterMode.QNE) {
                selectedMode = AltimeterMode.QNH
                selectedLinkState = AltimeterLinkState.LINKED
            }
            userTouchedSetting = true
        }
        text = value
    }

    fun selectQnePreset() {
        selectedMode = AltimeterMode.QNE
        selectedLinkState = AltimeterLinkState.UNLINKED
        // Clearing the flag means the next edit switches back to QNH again. qneSelected still
        // blocks the auto refresh meanwhile.
        userTouchedSetting = false
        qneSelected = true
        // The QNE preset shows the fixed default pressure, not the sensor-derived one.
        text = formatPressureForDisplay(MARINE_BAROMETER_DEFAULT_MB, pressureUnit, preserveLegacyOneDecimal = true)
    }

    fun setModeAndRefresh(mode: AltimeterMode) {
        selectedMode = mode
        qneSelected = false
        userTouchedSetting = false
        if (hasPressureSensor) {
            // This refresh passes no preview and always uses LINKED, whatever selectedLinkState
            // holds. Without a pressure sensor the text is left unchanged.
            text = formatPressureForDisplay(
                linkedPlacePressureMb(
                    preview = null,
                    currentMarineBarometerMb = currentMarineBarometerMb,
                    referenceElevationFt = referenceElevationFt,
                    mode = mode,
                    linkState = AltimeterLinkState.LINKED
                ),
                pressureUnit,
                preserveLegacyOneDecimal = true
            )
        }
    }

    fun toggleLinkState() {
        selectedLinkState = if (selectedLinkState == AltimeterLinkState.LINKED) {
            AltimeterLinkState.UNLINKED
        } else {
            AltimeterLinkState.LINKED
        }
        // qneSelected is only cleared in QNH mode. The text isn't recomputed here; clearing
        // userTouchedSetting lets the next input change refresh it.
        if (selectedMode == AltimeterMode.QNH) {
            qneSelected = false
        }
        userTouchedSetting = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights with a 1dp minimum width let the three buttons share the row
                // evenly instead of taking the default button minimum.
                Button(
                    onClick = { selectQnePreset() },
                    enabled = hasPressureSensor,
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minWidth = 1.dp),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 10.dp)
                ) {
                    Text("QNE")
                }
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minWidth = 1.dp),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 10.dp)
                ) {
                    Text("Done")
                }
                // Apply hands back the parsed pressure with the chosen mode and link state. It
                // doesn't close the dialog itself.
                Button(
                    onClick = {
                        enteredPressureMb?.let { onApplyReference(selectedMode, selectedLinkState, it) }
                    },
                    enabled = hasPressureSensor && enteredPressureMb != null,
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minWidth = 1.dp),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 10.dp)
                ) {
                    Text("Apply")
                }
            }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cycles only between QNH and QFE. From QNE it goes to QNH.
                    Button(
                        onClick = {
                            setModeAndRefresh(
                                if (selectedMode == AltimeterMode.QNH) AltimeterMode.QFE else AltimeterMode.QNH
                            )
                        }
                    ) {
                        Text("Mode: ${selectedMode.displayLabel()}", softWrap = false, maxLines = 1)
                    }
                    TextButton(
                        onClick = { toggleLinkState() }
                    ) {
                        Text(selectedLinkState.toggleLabel())
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { markUserEditedSetting(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused && (qneSelected || selectedMode == AltimeterMode.QNE)) {
                                // Focusing the field while on QNE counts as an edit. It switches
                                // to linked QNH but keeps the shown text.
                                markUserEditedSetting(text)
                            }
                        },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    label = { Text(settingLabel, softWrap = false, maxLines = 1) }
                )
            }
        }
    )
}
