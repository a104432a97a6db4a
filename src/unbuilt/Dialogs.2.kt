/*
 * Holds the pressure setting dialog's editable state logic and its scrolling content column. Every
 * piece of state arrives as a MutableState owned by the caller. The buttons, the text field and
 * the focus callback pass those holders to handler functions, so any change they make shows up on
 * the next recomposition. One helper applies a typed setting: it stores the text, leaves QNE for
 * QNH when needed and flags the value as user-touched.
 */
package com.braletro.marinebarometer

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

/**
 * Stores the typed setting text. A manual edit leaves QNE for an unlinked QNH setting
 * and marks the setting as touched by the user.
 */
private fun markUserEditedSetting(
    text: MutableState<String>,
    selectedMode: MutableState<AltimeterMode>,
    qneSelected: MutableState<Boolean>,
    selectedLinkState: MutableState<AltimeterLinkState>,
    userTouchedSetting: MutableState<Boolean>,
    newText: String,
) {
    text.value = newText
    // Either flag alone counts as QNE. For example, mode QNH with qneSelected true still takes
    // this branch and is reset to QNH and UNLINKED.
    if (selectedMode.value == AltimeterMode.QNE || qneSelected.value) {
        selectedMode.value = AltimeterMode.QNH
        // The link state is only forced to UNLINKED here. An edit made while already in QNH with
        // qneSelected false keeps whatever link state was set.
        selectedLinkState.value = AltimeterLinkState.UNLINKED
    }
    // Cleared on every edit, so afterwards qneSelected is false and the mode is not QNE.
    qneSelected.value = false
    userTouchedSetting.value = true
}

/**
 * Renders the scrollable column of the pressure setting dialog: a row with the mode and
 * link buttons, the link status line, the status text and the pressure setting field.
 *
 * Output: Compose UI only; no value is returned.
 */
@Composable
private fun PressureSettingColumnContent(
    statusText: String,
    selectedMode: MutableState<AltimeterMode>,
    text: MutableState<String>,
    selectedLinkState: MutableState<AltimeterLinkState>,
    hasPressureSensor: Boolean,
    pressureUnit: Int,
    currentMarineBarometerMb: Float,
    referenceElevationFt: Double,
    qneSelected: MutableState<Boolean>,
    userTouchedSetting: MutableState<Boolean>,
    settingLabel: String,
) {
    // verticalScroll lets the content scroll when the dialog is shorter than the column.
    // rememberScrollState keeps the scroll position across recompositions.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both buttons use weight(1f), so they split the row width evenly.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The mode handler receives the current barometer reading, reference elevation and
            // unit along with the text holder. The button is disabled without a pressure sensor.
            Button(
                onClick = {
                    onModeButtonClick(
                        selectedMode,
                        hasPressureSensor,
                        qneSelected,
                        userTouchedSetting,
                        currentMarineBarometerMb,
                        referenceElevationFt,
                        pressureUnit,
                        text,
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = hasPressureSensor,
            ) {
                rowButtonContent(selectedMode)
            }
            // Because this reads selectedMode.value, the button's enabled flag updates when the
            // mode changes. It is off without a sensor and while QNE is selected.
            Button(
                onClick = {
                    onLinkButtonClick(
                        selectedMode,
                        selectedLinkState,
                        qneSelected,
                        userTouchedSetting,
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = hasPressureSensor && selectedMode.value != AltimeterMode.QNE,
            ) {
                Text("Link")
            }
        }
        // Reading selectedLinkState.value here makes the status line recompose whenever the link
        // state changes.
        Text("Status: ${selectedLinkState.value.displayLabel()}")
        Text(statusText)
        // Each keystroke goes through onTextChanged with all the shared holders, so typing can
        // change the mode and link flags as well as the text.
        OutlinedTextField(
            value = text.value,
            onValueChange = { value ->
                onTextChanged(
                    text,
                    selectedMode,
                    qneSelected,
                    selectedLinkState,
                    userTouchedSetting,
                    value,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged {
                    // The FocusState from the callback is passed along with the same holders the
                    // edit handler gets, so focus changes can also update them.
                    onStatusFocusChanged(
                        qneSelected,
                        selectedMode,
                        text,
                        selectedLinkState,
                        userTouchedSetting,
                        it,
                    )
                },
            enabled = hasPressureSensor,
            readOnly = false,
            label = { outlinedFieldLabel(settingLabel) },
        )
    }
}
