package com.braletro.marinebarometer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Only UNIT_INHG is compared anywhere. Any other unit value formats, labels and parses as hPa.
 */
private const val UNIT_HPA = 1
private const val UNIT_INHG = 0

@Composable
fun PressureSettingDialog(
    currentMarineBarometerMb: Float,
    pressureUnit: Int,
    hasPressureSensor: Boolean,
    currentMode: AltimeterMode,
    currentLinkState: AltimeterLinkState,
    referenceElevationFt: Double,
    onApplyReference: (AltimeterMode, AltimeterLinkState, Float) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on the incoming mode, so a new currentMode from the caller discards the selection made
    // in the dialog.
    var selectedMode by remember(currentMode) { mutableStateOf(currentMode) }
    var selectedLinkState by remember(currentLinkState) { mutableStateOf(currentLinkState) }
    var qneSelected by remember { mutableStateOf(false) }
    var userTouchedSetting by remember { mutableStateOf(false) }
    // Keyed on mode, unit and sensor presence but not on the live reading, so typed text survives
    // barometer updates and is rebuilt only when one of the keys changes.
    var text by remember(currentMode, pressureUnit, hasPressureSensor) {
        mutableStateOf(
            if (hasPressureSensor) {
                formatPressureForDialog(pressureUnit, modeReadingMb(currentMarineBarometerMb, referenceElevationFt, currentMode))
            } else {
                "N/A"
            }
        )
    }
    // Null when the text does not parse, such as "N/A", an empty field or a stray character. With
    // a sensor present this keeps ENT disabled.
    val enteredMb = text.toFloatOrNull()?.let { displayPressureToMb(pressureUnit, it) }
    val unitLabel = if (pressureUnit == UNIT_INHG) "inHg" else "hPa"
    // The branch order matters. A typed value takes a "User" label before any QNE check, and QFE
    // is tested before the QNH fallback.
    val settingLabel = when {
        userTouchedSetting && selectedMode == AltimeterMode.QFE -> "User QFE Setting ($unitLabel)"
        userTouchedSetting -> "User QNH Setting ($unitLabel)"
        qneSelected || selectedMode == AltimeterMode.QNE -> "QNE Setting ($unitLabel)"
        selectedMode == AltimeterMode.QFE -> "QFE Setting ($unitLabel)"
        else -> "QNH Setting ($unitLabel)"
    }
    // This follows selectedMode, not currentMode, so the status line changes as soon as a tab is
    // picked.
    val currentReadingMb = modeReadingMb(currentMarineBarometerMb, referenceElevationFt, selectedMode)
    val currentReadingLabel = if (selectedMode == AltimeterMode.QFE) {
        "Marine Barometer Reading Now (QFE)"
    } else {
        "Marine Barometer Reading Now (QNH)"
    }
    val currentReadingText = if (hasPressureSensor) {
        "${formatPressureForDialog(pressureUnit, currentReadingMb)} $unitLabel"
    } else {
        "N/A"
    }
    // With QNE the live reading is replaced by a prompt, because the applied value does not depend
    // on it.
    val statusText = if (qneSelected || selectedMode == AltimeterMode.QNE) {
        "QNE standard pressure selected. Press ENTER to use it."
    } else {
        "$currentReadingLabel: $currentReadingText"
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = if (hasPressureSensor) enteredMb != null else true,
                onClick = {
                    if (!hasPressureSensor || enteredMb != null) {
                        onApplyReference(
                            selectedMode,
                            selectedLinkState,
                            when {
                                // QNE and the no-sensor case both send 0f rather than a typed
                                // value. Otherwise the onClick guard has already ensured enteredMb
                                // is non-null, so the !! cannot throw.
                                qneSelected || selectedMode == AltimeterMode.QNE -> 0f
                                !hasPressureSensor -> 0f
                                else -> enteredMb
                            }!!
                        )
                        // Dismissal follows the apply, so the caller sees the new reference before
                        // the dialog closes.
                        onDismiss()
                    }
                }
            ) {
                Text("ENT")
            }
        },
        dismissButton = {},
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = statusText,
                    color = Color(0xFF000000),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(10.dp))
                BasicTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        qneSelected = false
                        userTouchedSetting = true
                    },
                    enabled = hasPressureSensor,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    textStyle = TextStyle(
                        fontSize = 18.sp,
                        color = Color(0xFF000000),
                        textAlign = TextAlign.Center
                    ),
                    cursorBrush = SolidColor(Color.Black),
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            innerTextField()
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Linking is disabled in QNE. Toggling keeps the text but clears the "User"
                    // label state.
                    TextButton(
                        enabled = hasPressureSensor && selectedMode != AltimeterMode.QNE,
                        onClick = {
                            selectedLinkState = if (selectedLinkState == AltimeterLinkState.LINKED) {
                                AltimeterLinkState.UNLINKED
                            } else {
                                AltimeterLinkState.LINKED
                            }
                            qneSelected = false
                            userTouchedSetting = false
                        }
                    ) {
                        Text(if (selectedLinkState == AltimeterLinkState.LINKED) "Linked" else "Unlinked")
                    }
                }
                ModeTabs(
                    enabled = hasPressureSensor,
                    selectedModeProvider = { selectedMode },
                    onSelectMode = {
                        selectedMode = it
                        qneSelected = false
                        userTouchedSetting = false
                        if (hasPressureSensor) {
                        // Picking a mode overwrites any typed text with that mode's current
                        // reading.
                        text = formatPressureForDialog(pressureUnit, modeReadingMb(currentMarineBarometerMb, referenceElevationFt, it))
                        }
                    },
                    onToggleLinkedState = {
                        if (selectedMode != AltimeterMode.QNE) {
                            selectedLinkState = if (selectedLinkState == AltimeterLinkState.LINKED) {
                                AltimeterLinkState.UNLINKED
                            } else {
                                AltimeterLinkState.LINKED
                            }
                            qneSelected = false
                            userTouchedSetting = false
                        }
                    },
                    onSelectQne = {
                        selectedMode = AltimeterMode.QNE
                        selectedLinkState = AltimeterLinkState.UNLINKED
                        qneSelected = true
                        userTouchedSetting = false
                        // Standard sea-level pressure in millibars
                        text = formatPressureForDialog(pressureUnit, 1013.25f)
                    }
                )
                Text(
                    text = settingLabel,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF000000),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
        },
        title = {}
    )
}

/**
 * Locale.US keeps "." as the decimal separator, so the text parses back through toFloatOrNull in
 * any device locale. A comma locale would give "1013,25", which would not parse and would disable
 * ENT.
 */
private fun formatPressureForDialog(pressureUnit: Int, pressureMb: Float): String {
    return if (pressureUnit == UNIT_INHG) {
        "%.2f".format(Locale.US, Atmosphere.mbToInHg(pressureMb))
    } else {
        "%.2f".format(Locale.US, pressureMb)
    }
}

/**
 * This inverts formatPressureForDialog. An inHg entry has only two decimals, so its resolution is
 * about 0.34 mb (0.01 inHg).
 */
private fun displayPressureToMb(pressureUnit: Int, displayPressure: Float): Float {
    return if (pressureUnit == UNIT_INHG) Atmosphere.inHgToMb(displayPressure) else displayPressure
}

/**
 * QFE is derived from the sea-level reading and the reference elevation. Every other mode except
 * QNE uses the barometer reading as it is.
 */
private fun modeReadingMb(
    currentMarineBarometerMb: Float,
    referenceElevationFt: Double,
    mode: AltimeterMode
): Float {
    return when (mode) {
        AltimeterMode.QFE -> Atmosphere.stationPressureFromSeaLevel(currentMarineBarometerMb, referenceElevationFt)
        // Standard sea-level pressure in millibars
        AltimeterMode.QNE -> 1013.25f
        else -> currentMarineBarometerMb
    }
}

@Composable
fun ModeTabs(
    enabled: Boolean,
    selectedModeProvider: () -> AltimeterMode,
    onSelectMode: (AltimeterMode) -> Unit,
    onToggleLinkedState: () -> Unit,
    onSelectQne: () -> Unit
) {
    // weight(1f) splits the row evenly between the tabs. Clicks are gated by the dialog-level
    // enabled flag, and compact tabs are 2 dp shorter with 1 sp smaller text.
    val tabStyle: @Composable RowScope.(String, Boolean, () -> Unit, Boolean) -> Unit = { label, selected, onClick, compact ->
        Surface(
            modifier = Modifier
                .height(if (compact) 22.dp else 24.dp)
                .weight(1f)
                .clickable(enabled = enabled, onClick = onClick),
            color = if (selected) Color(0xFF000000) else Color.Transparent,
            shape = RoundedCornerShape(0.dp),
            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF000000))
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = label,
                    color = if (selected) Color.White else Color(0xFF000000),
                    fontSize = if (compact) 14.sp else 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        tabStyle("QFE", selectedModeProvider() == AltimeterMode.QFE, { onSelectMode(AltimeterMode.QFE) }, false)
        tabStyle("QNH", selectedModeProvider() == AltimeterMode.QNH, { onSelectMode(AltimeterMode.QNH) }, true)
    }
}
