/*
 * Builds the app's Compose dialogs. Two variants of a pressure-setting dialog choose a QFE, QNH or
 * QNE altimeter reference with a link state. A calibration dialog edits reference points and the
 * coefficients of the linear pressure correction, and a menu and plain text dialogs show data and
 * about information. The editing dialogs keep their edits in remembered local state, and values
 * leave them only through the callbacks passed in. Pressures are carried in millibars and
 * converted only by the format and parse helpers at the edges, where unit 0 means inHg with feet
 * and any other value means hPa with metres. The calibration dialog hands its MutableState holders
 * to plain handler functions, which read and write them through small accessor functions.
 */
package com.braletro.marinebarometer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Unit codes shared by every dialog here. The helpers compare only against UNIT_INHG, so any value
 * other than 0 is handled as hPa with metres.
 */
private const val UNIT_HPA = 1
private const val UNIT_INHG = 0
/**
 * Standard sea-level pressure in millibars, shown by the QNE preset.
 */
private const val MARINE_BAROMETER_DEFAULT_MB = 1013.25f

/**
 * First pressure-setting variant, with a single ENT button that applies the choice and closes the
 * dialog. The three mode tabs come from ModeTabs, and a separate button flips the link state. The
 * field shows the reading for the selected mode, or N/A and stays disabled without a sensor.
 */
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
    // Keyed on the incoming mode and link state. If the caller passes a different value while the
    // dialog is open, the local selection resets to it; otherwise taps change only this local
    // copy.
    var selectedMode by remember(currentMode) { mutableStateOf(currentMode) }
    var selectedLinkState by remember(currentLinkState) { mutableStateOf(currentLinkState) }
    // qneSelected marks a tap on the QNE tab and userTouchedSetting marks a typed value. They
    // steer only the labels and the value sent on ENT, and mode or link changes clear them again.
    var qneSelected by remember { mutableStateOf(false) }
    var userTouchedSetting by remember { mutableStateOf(false) }
    // Rebuilt only when mode, unit or sensor presence change, not when the live reading moves. An
    // open dialog therefore keeps the value from when it opened or from the last tab tap, while
    // the status line above keeps updating.
    var text by remember(currentMode, pressureUnit, hasPressureSensor) {
        mutableStateOf(
            if (hasPressureSensor) {
                formatPressureForDialog(pressureUnit, modeReadingMb(currentMarineBarometerMb, referenceElevationFt, currentMode))
            } else {
                "N/A"
            }
        )
    }
    // Converted to millibars here when the unit is inHg, so onApplyReference always receives
    // millibars. Null when the text is not a number, which disables ENT when a sensor is present.
    val enteredMb = text.toFloatOrNull()?.let { displayPressureToMb(pressureUnit, it) }
    val unitLabel = if (pressureUnit == UNIT_INHG) "inHg" else "hPa"
    // The order of the branches decides the label: a typed value wins, then QNE, then the mode.
    // Example: with QFE selected and 980 typed the label is User QFE Setting (hPa); after a QNE
    // tap with no typing it is QNE Setting (hPa).
    val settingLabel = when {
        userTouchedSetting && selectedMode == AltimeterMode.QFE -> "User QFE Setting ($unitLabel)"
        userTouchedSetting -> "User QNH Setting ($unitLabel)"
        qneSelected || selectedMode == AltimeterMode.QNE -> "QNE Setting ($unitLabel)"
        selectedMode == AltimeterMode.QFE -> "QFE Setting ($unitLabel)"
        else -> "QNH Setting ($unitLabel)"
    }
    // Recomputed on every composition from the live reading, so this value follows the sensor even
    // while the field text stays put.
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
    // On QNE the status line replaces the live reading with a prompt, because the value sent will
    // be the standard preset and not the reading.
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
                        // The when yields 0f for QNE and for the no-sensor case. The else branch
                        // is reached only with a sensor, and the surrounding check has then made
                        // enteredMb non-null, which is why the !! cannot throw.
                        onApplyReference(
                            selectedMode,
                            selectedLinkState,
                            when {
                                qneSelected || selectedMode == AltimeterMode.QNE -> 0f
                                !hasPressureSensor -> 0f
                                else -> enteredMb
                            }!!
                        )
                        // onDismiss runs after onApplyReference, so the apply call always happens
                        // before the dialog is asked to close.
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
                // Every keystroke drops the QNE flag and marks the value as typed, which switches
                // the label to the User variant. The selected mode itself is not changed.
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
                    // Disabled on QNE, where the link state is forced to UNLINKED. A toggle clears
                    // both flags, so the label returns to the plain mode label, but the field text
                    // is left as it was.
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
                // Picking QFE or QNH reloads the field with that mode's reading, for QFE the
                // station pressure at the reference elevation. Picking QNE goes through
                // onSelectQne instead, which forces UNLINKED and loads the 1013.25 mb standard
                // even without a typed value.
                ModeTabs(
                    enabled = hasPressureSensor,
                    selectedModeProvider = { selectedMode },
                    onSelectMode = {
                        selectedMode = it
                        qneSelected = false
                        userTouchedSetting = false
                        if (hasPressureSensor) {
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
                        text = formatPressureForDialog(pressureUnit, MARINE_BAROMETER_DEFAULT_MB)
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
 * Always two decimals with Locale.US, so the decimal separator is a dot and the text parses back
 * through toFloatOrNull. inHg values are converted from millibars first. Example: 1013.25 mb in
 * hPa gives "1013.25".
 */
private fun formatPressureForDialog(pressureUnit: Int, pressureMb: Float): String {
    return if (pressureUnit == UNIT_INHG) {
        "%.2f".format(Locale.US, Atmosphere.mbToInHg(pressureMb))
    } else {
        "%.2f".format(Locale.US, pressureMb)
    }
}

/**
 * Inverse of formatPressureForDialog for parsed input: inHg is converted to millibars and hPa
 * passes through unchanged, since one hPa equals one millibar.
 */
private fun displayPressureToMb(pressureUnit: Int, displayPressure: Float): Float {
    return if (pressureUnit == UNIT_INHG) Atmosphere.inHgToMb(displayPressure) else displayPressure
}

/**
 * QNH, and any other mode not listed, is the live sea-level reading unchanged. QFE converts that
 * reading down to station pressure at the reference elevation. QNE ignores the reading and returns
 * the standard value.
 */
private fun modeReadingMb(
    currentMarineBarometerMb: Float,
    referenceElevationFt: Double,
    mode: AltimeterMode
): Float {
    return when (mode) {
        AltimeterMode.QFE -> Atmosphere.stationPressureFromSeaLevel(currentMarineBarometerMb, referenceElevationFt)
        AltimeterMode.QNE -> MARINE_BAROMETER_DEFAULT_MB
        else -> currentMarineBarometerMb
    }
}

/**
 * The pressure the setting field shows for a mode and link state. A preview is the resolved
 * altimeter reference: its own mode and link give its effective reference, another mode gives its
 * QFE or QNH value. Without a preview the live reading is used, as modeReadingMb does.
 */
private fun linkedPlacePressureMb(
    preview: AltimeterReferenceState?,
    currentMarineBarometerMb: Float,
    referenceElevationFt: Double,
    mode: AltimeterMode,
    linkState: AltimeterLinkState
): Float = when {
    // A null preview falls back to modeReadingMb, and the link state is then ignored entirely.
    preview == null -> modeReadingMb(currentMarineBarometerMb, referenceElevationFt, mode)
    // Only an exact match of both mode and link uses the preview's effective reference. Example: a
    // preview in QNH LINKED asked for QNH UNLINKED falls through to qnhSourceMb.
    preview.mode == mode && preview.linkState == linkState -> preview.effectiveReferenceMb
    mode == AltimeterMode.QNE -> MARINE_BAROMETER_DEFAULT_MB
    mode == AltimeterMode.QFE -> preview.qfeReferenceMb
    else -> preview.qnhSourceMb
}

/**
 * formatPressureForDialog, except that the legacy display keeps hPa to one decimal; inHg always
 * has two.
 */
private fun formatPressureForDisplay(pressureMb: Float, pressureUnit: Int, preserveLegacyOneDecimal: Boolean): String =
    if (preserveLegacyOneDecimal && pressureUnit != UNIT_INHG) {
        "%.1f".format(Locale.US, pressureMb)
    } else {
        // Reached for inHg, or when the one-decimal flag is false. Example with the flag set:
        // 1009.87 mb in hPa gives "1009.9", while in inHg it gets the two-decimal dialog format.
        formatPressureForDialog(pressureUnit, pressureMb)
    }

/**
 * Null when the text is not a number in the given unit; otherwise the value in millibars.
 */
private fun parsePressureInputValue(text: String, pressureUnit: Int): Float? =
    text.trim().toFloatOrNull()?.let { displayPressureToMb(pressureUnit, it) }

private fun Int.unitLabel(): String = if (this == UNIT_INHG) "inHg" else "hPa"

private fun AltimeterLinkState.toggleLabel(): String = displayLabel()

/**
 * Lays out three equal-width tabs in one row, with the selected tab filled black and its text
 * white. The selection is read through selectedModeProvider during composition rather than passed
 * as a value. The tabs only report taps: QFE and QNH go to onSelectMode, QNE goes to onSelectQne,
 * and enabled gates clicks on all three.
 */
@Composable
fun ModeTabs(
    enabled: Boolean,
    selectedModeProvider: () -> AltimeterMode,
    onSelectMode: (AltimeterMode) -> Unit,
    onToggleLinkedState: () -> Unit,
    onSelectQne: () -> Unit
) {
    // Declared as a RowScope extension lambda so each tab can call weight(1f), which splits the
    // row into equal thirds. The compact flag gives a tab 22 dp high with 14 sp text instead of 24
    // dp and 15 sp.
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
        tabStyle("QNE", selectedModeProvider() == AltimeterMode.QNE, onSelectQne, true)
    }
}

/**
 * Second pressure-setting variant, with QNE, Done and Apply buttons. Apply and QNE report to the
 * caller but leave the dialog open; only Done or an outside dismiss calls onDismiss. The field
 * starts from the preview reference when one is given, and it follows live changes until the user
 * types or picks QNE.
 */
@Composable
fun PressureSettingDialog(
    title: String,
    preview: AltimeterReferenceState?,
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
    // Remembered without keys, so the initial arguments are read only on first composition. Later
    // changes to them do not reset the selection.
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
    // Runs again when the reading, elevation, unit or preview changes, and refreshes the field for
    // the current selection. It does so only while the value is neither typed nor the QNE preset,
    // so typed text is never overwritten. Mode and link are not keys, so changing only them does
    // not trigger a run.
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
    // Trimmed, parsed in the current unit and converted to millibars; a null result disables
    // Apply.
    val enteredPressureMb = parsePressureInputValue(text, pressureUnit)
    val settingLabel = "Setting (${pressureUnit.unitLabel()})"

    // The first manual edit while on the QNE preset switches back to a linked QNH setting.
    fun markUserEditedSetting(value: String) {
        // Only the first edit converts the selection; later keystrokes just replace the text. The
        // QNE check runs before userTouchedSetting is set, because once it is set this whole block
        // is skipped.
        if (!userTouchedSetting) {
            if (qneSelected || selectedMode == AltimeterMode.QNE) {
                selectedMode = AltimeterMode.QNH
                selectedLinkState = AltimeterLinkState.LINKED
            }
            userTouchedSetting = true
        }
        text = value
    }

    // With qneSelected true the LaunchedEffect leaves this text alone, so the preset value stays
    // shown while live readings change.
    fun selectQnePreset() {
        selectedMode = AltimeterMode.QNE
        selectedLinkState = AltimeterLinkState.UNLINKED
        userTouchedSetting = false
        qneSelected = true
        text = formatPressureForDisplay(MARINE_BAROMETER_DEFAULT_MB, pressureUnit, preserveLegacyOneDecimal = true)
    }

    // Always loads the live reading for the new mode, with preview null and LINKED, so a preview
    // is not consulted here even when it would match. Without a sensor the text is left unchanged
    // while the flags are still cleared.
    fun setModeAndRefresh(mode: AltimeterMode) {
        selectedMode = mode
        qneSelected = false
        userTouchedSetting = false
        if (hasPressureSensor) {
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

    // qneSelected is cleared only in QNH mode, so on QNE the preset flag survives and keeps the
    // field frozen. userTouchedSetting is cleared, which lets the next LaunchedEffect run refresh
    // the text; this function itself does not change the text.
    fun toggleLinkState() {
        selectedLinkState = if (selectedLinkState == AltimeterLinkState.LINKED) {
            AltimeterLinkState.UNLINKED
        } else {
            AltimeterLinkState.LINKED
        }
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
                // Loads the preset locally first and then calls onApplyQne, so the field already
                // shows the standard value while the dialog stays open.
                Button(
                    onClick = {
                        selectQnePreset()
                        onApplyQne()
                    },
                    enabled = hasPressureSensor,
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minWidth = 1.dp),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 10.dp)
                ) {
                    Text("QNE")
                }
                // Done only closes the dialog; it applies nothing.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minWidth = 1.dp),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 10.dp)
                ) {
                    Text("Done")
                }
                // Sends the mode, link and parsed millibars. The let skips the call when the text
                // no longer parses, and the button is disabled in that case anyway.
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
                    // Sends QNH to QFE and any other mode to QNH, so from QNE this button returns
                    // to QNH.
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
                // Focusing the field while on QNE runs the first-edit path with the unchanged
                // text. The selection therefore becomes QNH LINKED as soon as the user taps in,
                // before any keystroke.
                OutlinedTextField(
                    value = text,
                    onValueChange = { markUserEditedSetting(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused && (qneSelected || selectedMode == AltimeterMode.QNE)) {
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

/**
 * Hosts the calibration editor. The field texts, the display unit, the status line and the shown
 * reference-point count are all remembered once from the arguments, so later changes to those
 * arguments are not reflected in them. Only the raw altitude line is recomputed on each
 * composition. The state holders go to CalibrationDialogContent, whose handlers write them
 * directly, and Done only closes the dialog.
 */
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
    // Local unit, kept separate from pressureUnit. The Units button flips it here and also calls
    // onToggleUnits.
    val displayUnit = remember { mutableStateOf(pressureUnit) }
    val refElevationText = remember {
        mutableStateOf(initialReferenceElevationText(currentReferenceElevationFt, displayUnitOf(displayUnit)))
    }
    val qnhText = remember { mutableStateOf(formatPressureEntry(currentQnhMb, displayUnitOf(displayUnit))) }
    // The slope has no unit, so it is always shown with five decimals and never converted.
    val slopeText = remember { mutableStateOf(String.format(Locale.US, "%.5f", currentCalibrationSlopeA)) }
    val interceptText = remember { mutableStateOf(formatPressureDeltaEntry(currentCalibrationInterceptMb, displayUnitOf(displayUnit))) }
    val statusText = remember {
        mutableStateOf("No pending computation. Capture a reference point, then Compute. Press Apply only when you want the displayed coefficients saved.")
    }
    val displayedReferencePointCount = remember { mutableStateOf(referencePointCount) }

    // Falls back to the stored QNH while the entered text does not parse.
    val qnh = currentQnhHpaOrNull(qnhText, displayUnit) ?: currentQnhMb
    // Altitude from the filtered pressure against the QNH entered in the dialog, shown in feet or
    // metres according to the local unit.
    val rawUncorrectedAltitudeText = if (!hasPressureSensor) {
        "N/A"
    } else {
        formatDialogAltitude(
            Atmosphere.pressureToAltitudeFt(
                currentFilteredPressureMb,
                qnh
            ),
            displayUnitOf(displayUnit)
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        dismissButton = { TextButton(onClick = {}, enabled = false) { Text("") } },
        title = { Text("Calibration") },
        text = {
            CalibrationDialogContent(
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
 * Parses the elevation text in the current unit and returns feet, reading the text as metres in
 * hPa mode. Example: "100" in hPa mode gives 328.084 ft. Null when the text is not a number.
 */
private fun currentElevationFtOrNull(
    refElevationText: MutableState<String>,
    displayUnit: MutableState<Int>
): Double? = refElevationTextOf(refElevationText).toDoubleOrNull()?.let {
    displayElevationToFeet(it, displayUnitOf(displayUnit))
}

/**
 * Null when the text does not parse. inHg input is converted to hPa, and hPa input passes through.
 */
private fun currentQnhHpaOrNull(
    qnhText: MutableState<String>,
    displayUnit: MutableState<Int>
): Float? = qnhTextOf(qnhText).toFloatOrNull()?.let { displayPressureToHpa(it, displayUnitOf(displayUnit)) }

/**
 * The intercept goes through the same conversion as a pressure. A negative value keeps its sign,
 * because it is parsed before conversion.
 */
private fun currentInterceptHpaOrNull(
    interceptText: MutableState<String>,
    displayUnit: MutableState<Int>
): Float? = interceptTextOf(interceptText).toFloatOrNull()?.let { displayPressureToHpa(it, displayUnitOf(displayUnit)) }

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
    onApplyReferenceElevation: (Double, Float) -> String,
    statusText: MutableState<String>,
    slopeText: MutableState<String>,
    interceptText: MutableState<String>,
    onToggleUnits: () -> Unit,
    onCompute: () -> CalibrationComputeResult,
    onApply: (Float, Float) -> String
) {
    // The body scrolls, because it stacks six fields, a button row and several text blocks.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Manual-first calibration for Pcorr = a * Pfilt + b. One valid point computes offset only. Slope needs enough pressure spread."
        )
        Text(
            "Reference points this session: ${displayedReferencePointCountOf(displayedReferencePointCount)}"
        )
        // The change lambdas are remembered without keys. They capture MutableState holders that
        // the parent also remembers, so they stay the same objects and the stored lambda keeps
        // writing to the live state.
        OutlinedTextField(
            value = refElevationTextOf(refElevationText),
            onValueChange = remember { { value -> onRefElevationTextChange(refElevationText, value) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPressureSensor,
            readOnly = false,
            label = {
                RefElevationLabel(displayUnit)
            }
        )
        OutlinedTextField(
            value = qnhTextOf(qnhText),
            onValueChange = remember { { value -> onQnhTextChange(qnhText, value) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPressureSensor,
            readOnly = false,
            label = {
                QnhLabel(displayUnit)
            }
        )
        // Shows the raw sensor pressure in the local unit. It is readOnly, and its change handler
        // ignores input.
        OutlinedTextField(
            value = if (hasPressureSensor) {
                formatDialogPressure(currentRawPressureMb, displayUnitOf(displayUnit))
            } else {
                "N/A"
            },
            onValueChange = remember { { value -> onReadOnlyValueChange(value) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPressureSensor,
            readOnly = true,
            label = { Text("Measured pressure") }
        )
        OutlinedTextField(
            value = rawUncorrectedAltitudeText,
            onValueChange = remember { { value -> onReadOnlyValueChange(value) } },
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
            // Remembered with the callback as key, so a new callback from the caller replaces the
            // stored click lambda. The state holders it captures do not change.
            Button(
                onClick = remember(onApplyReferenceElevation) {
                    {
                        onApplyReferenceElevationClick(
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
        // Editing either coefficient only changes its text and marks the edit as pending in the
        // status line. Nothing is sent until the Apply button in the row below.
        OutlinedTextField(
            value = slopeTextOf(slopeText),
            onValueChange = remember { { value -> onSlopeTextChange(slopeText, statusText, value) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPressureSensor,
            readOnly = false,
            label = { Text("Slope a") }
        )
        OutlinedTextField(
            value = interceptTextOf(interceptText),
            onValueChange = remember {
                { value -> onInterceptTextChange(interceptText, statusText, value) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPressureSensor,
            readOnly = false,
            label = {
                InterceptLabel(displayUnit)
            }
        )
        // BoxWithConstraints supplies the scope that calibrationConstraintsContent uses to centre
        // its button row.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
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
        Text(statusTextOf(statusText))
        Text(
            "Hard limits: slope 0.90 to 1.10; intercept -100 to +100 hPa. Values outside the current S25/A5 expected range warn but are not blocked."
        )
    }
}

private fun onRefElevationTextChange(refElevationText: MutableState<String>, it: String) {
    setRefElevationText(refElevationText, it)
}

@Composable
private fun RefElevationLabel(displayUnit: MutableState<Int>) {
    Text(if (displayUnitOf(displayUnit) == UNIT_INHG) "Reference Elevation (ft)" else "Reference Elevation (m)")
}

private fun onQnhTextChange(qnhText: MutableState<String>, it: String) {
    setQnhText(qnhText, it)
}

@Composable
private fun QnhLabel(displayUnit: MutableState<Int>) {
    Text(if (displayUnitOf(displayUnit) == UNIT_INHG) "Calibration QNH (inHg)" else "Calibration QNH (hPa)")
}

// Read-only field: edits are ignored.
private fun onReadOnlyValueChange(it: String) {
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
    // Elevation is checked before QNH, so when both are invalid only the elevation message shows.
    // When both parse, the shown count is raised before the callback runs, and the string the
    // callback returns becomes the status line.
    val s = if (elevationFt == null) {
        "Invalid reference elevation."
    } else if (qnhHpa == null) {
        "Invalid calibration QNH."
    } else {
        setDisplayedReferencePointCount(displayedReferencePointCount, displayedReferencePointCountOf(displayedReferencePointCount) + 1)
        onApplyReferenceElevation(elevationFt, qnhHpa)
    }
    setStatusText(statusText, s)
}

private fun onSlopeTextChange(slopeText: MutableState<String>, statusText: MutableState<String>, it: String) {
    setSlopeText(slopeText, it)
    setStatusText(statusText, "Manual coefficient edit pending. Press Apply to save the displayed values.")
}

private fun onInterceptTextChange(interceptText: MutableState<String>, statusText: MutableState<String>, it: String) {
    setInterceptText(interceptText, it)
    setStatusText(statusText, "Manual coefficient edit pending. Press Apply to save the displayed values.")
}

@Composable
private fun InterceptLabel(displayUnit: MutableState<Int>) {
    Text(if (displayUnitOf(displayUnit) == UNIT_INHG) "Calibration Intercept b (inHg)" else "Calibration Intercept b (hPa)")
}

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
    // All three entries are parsed in the old unit before it flips. Parsing after the flip would
    // read metres as feet and inHg as hPa. An entry that does not parse is left exactly as typed.
    val elevationFt = currentElevationFtOrNull(refElevationText, displayUnit)
    val intercept = currentInterceptHpaOrNull(interceptText, displayUnit)
    val qnh = currentQnhHpaOrNull(qnhText, displayUnit)

    val nextUnit = if (displayUnitOf(displayUnit) == UNIT_INHG) UNIT_HPA else UNIT_INHG
    setDisplayUnit(displayUnit, nextUnit)

    // Example: "100" m becomes 328.084 ft and is shown as "328" ft. Switching back, 328 / 3.28084
    // is about 99.97 and is shown as "100" m.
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
    // The caller is notified last, after the local texts already show the new unit.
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
    // The fitted values replace the fields only when the result is not a hard reject; either way
    // the status line shows the summary. Nothing is passed to onApply here, so a computed fit is
    // not saved until Apply.
    val result = onCompute()
    setStatusText(statusText, formatCalibrationComputeResult(result))
    if (!result.hardReject) {
        setSlopeText(slopeText, String.format(Locale.US, "%.5f", result.slopeA))
        // The intercept is written in the local unit, so inHg mode shows the converted value.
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
    // The slope is parsed as typed. The intercept is parsed in the local unit and converted to
    // hPa, so onApply always receives hPa. The slope is checked first. This function checks only
    // that both parse, and the string onApply returns becomes the status.
    val slopeValue = slopeTextOf(slopeText).toFloatOrNull()
    val interceptMb = currentInterceptHpaOrNull(interceptText, displayUnit)

    when {
        slopeValue == null -> setStatusText(statusText, "Invalid slope. Nothing applied.")
        interceptMb == null -> setStatusText(statusText, "Invalid intercept. Nothing applied.")
        else -> setStatusText(statusText, onApply(slopeValue, interceptMb))
    }
}

/**
 * The Units, Compute and Apply buttons of the calibration dialog, centred in the constraints box.
 */
@Composable
private fun calibrationConstraintsContent(
    scope: BoxWithConstraintsScope,
    onToggleUnits: () -> Unit,
    onCompute: () -> CalibrationComputeResult,
    onApply: (Float, Float) -> String,
    refElevationText: MutableState<String>,
    displayUnit: MutableState<Int>,
    interceptText: MutableState<String>,
    qnhText: MutableState<String>,
    statusText: MutableState<String>,
    slopeText: MutableState<String>,
    hasPressureSensor: Boolean
) {
    // with(scope) brings the BoxScope align modifier into reach, so the Row can centre itself in
    // the box.
    with(scope) {
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // All three buttons are disabled when there is no pressure sensor.
            Button(
                onClick = { calibrationUnitsToggled(onToggleUnits, refElevationText, displayUnit, interceptText, qnhText, statusText) },
                enabled = hasPressureSensor
            ) {
                Text("Units")
            }
            Button(
                onClick = { calibrationComputeClicked(onCompute, statusText, slopeText, displayUnit, interceptText) },
                enabled = hasPressureSensor
            ) {
                Text("Compute")
            }
            Button(
                onClick = { calibrationApplyClicked(onApply, slopeText, interceptText, displayUnit, statusText) },
                enabled = hasPressureSensor
            ) {
                Text("Apply")
            }
        }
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
    // The dialog calls onDismiss itself only from the Dismiss button or an outside tap. Each menu
    // entry calls just its own callback.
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

@Composable
internal fun RowScope.MenuButtonLabel(label: String) {
    Text(label)
}

/**
 * Builds a plain-text report from the sensor and log objects at composition and shows it through
 * InfoDialog. Without a sensor only the logging state is listed. Pressures follow pressureUnit,
 * and elevation and altitude appear in feet for inHg and in metres otherwise.
 */
@Composable
fun DataDialog(
    sensor: PressureSensorManager,
    pressureLog: PressureLog,
    pressureUnit: Int,
    onDismiss: () -> Unit
) {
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
            appendLine("Calibration Intercept b: ${formatDialogPressureDelta(sensor.calibrationInterceptMb, pressureUnit)}")
            appendLine("Moving Avg Sea-Level: ${formatDialogPressure(sensor.movingAverageSeaLevelPressureMb, pressureUnit)}")
            appendLine()
            appendLine("Calibration")
            appendLine("Reference Elevation: ${formatDialogElevation(sensor.referenceElevationFt, pressureUnit)}")
            appendLine("Reference Points This Session: ${pressureLog.calibrationReferencePointCount}")
            appendLine()
            appendLine("Altimeter")
            appendLine("Altimeter Setting: ${formatDialogPressure(sensor.altimeterSettingMb, pressureUnit)}")
            appendLine("Altitude: ${formatDialogAltitude(sensor.altitudeFt, pressureUnit)}")
            // Vertical speed is rounded to a whole number and always shown in fpm, whatever the
            // unit.
            appendLine("VSI: ${sensor.verticalSpeedFpm.roundToInt()} fpm")
            appendLine("Sensor Available: Yes")
            appendLine()
            appendLine("Logging")
            appendLine("Log + Graph: ${if (pressureLog.isRecording) "ON" else "OFF"}")
            // A timestamp of 0 is shown as none yet.
            appendLine("Last Logged: ${formatDialogTimestamp(pressureLog.lastLoggedTimestampMs)}")
            appendLine("Rows This Session: ${pressureLog.sessionLoggedRowCount}")
            appendLine("Last Service Event: ${pressureLog.lastServiceEvent}")
            appendLine("Pressure Sample Age: ${formatDialogSampleAge(pressureLog.pressureSampleAgeMs)}")
            appendLine("Status: ${pressureLog.lastWriteStatus}")
            appendLine()
            appendLine("External Reference")
            // The external value is labelled mb whatever the unit, and the #N/A marker passes
            // through without a unit.
            appendLine("External Barometer (mb): ${formatDialogExternalBarometer(pressureLog.externalBarometerMb)}")
            appendLine("External Wind Speed: ${formatDialogWindSpeed(pressureLog.externalWindSpeedKph)}")
            appendLine("External Wind Direction: ${pressureLog.externalWindDirectionText}")
            appendLine("External Status: ${pressureLog.externalBarometerStatus}")
            appendLine()
            // Sensor metadata lines are appended last, one per line, in the order returned.
            sensor.sensorMetadataLines().forEach { line ->
                appendLine(line)
            }
        }
    }

    InfoDialog(title = "DATA", message = dataText, onDismiss = onDismiss)
}

@Composable
fun AboutDialog(
    version: String,
    onDismiss: () -> Unit
) {
    // Fixed text apart from the version string passed in.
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

/**
 * Has a single OK button that calls onDismiss. The message scrolls, so long reports such as the
 * data text stay reachable.
 */
@Composable
fun InfoDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { InfoDialogDismissButton(onDismiss) },
        title = { Text(title) },
        text = { InfoDialogMessage(message) }
    )
}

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

/**
 * Two decimals with the unit appended. Example: 1013.25 mb in hPa gives "1013.25 hPa".
 */
internal fun formatDialogPressure(mb: Float, pressureUnit: Int): String =
    if (pressureUnit == UNIT_INHG) {
        String.format(Locale.US, "%.2f inHg", Atmosphere.mbToInHg(mb))
    } else {
        String.format(Locale.US, "%.2f hPa", mb)
    }

/**
 * The plus flag always prints a sign. Example: -0.5 gives "-0.50 hPa" and 0.3 gives "+0.30 hPa".
 */
internal fun formatDialogPressureDelta(mb: Float, pressureUnit: Int): String =
    if (pressureUnit == UNIT_INHG) {
        String.format(Locale.US, "%+.2f inHg", Atmosphere.mbToInHg(mb))
    } else {
        String.format(Locale.US, "%+.2f hPa", mb)
    }

private fun formatDialogSlope(value: Float): String =
    String.format(Locale.US, "%.5f", value)

/**
 * The #N/A marker is shown unchanged; any other text gets km/h appended.
 */
private fun formatDialogWindSpeed(value: String): String =
    if (value == "#N/A") value else "$value km/h"

/**
 * The order matters: a negative age means no sample yet and MAX_VALUE means stale, and both are
 * tested before the size checks. Examples: 450 gives "< 1 s", 12345 gives "12s" because integer
 * division truncates, and 90000 gives "1.5 min".
 */
private fun formatDialogSampleAge(ageMs: Long): String = when {
    ageMs < 0L -> "waiting for first sample"
    ageMs == Long.MAX_VALUE -> "stale / unavailable"
    ageMs < 1_000L -> "< 1 s"
    ageMs < 60_000L -> "${ageMs / 1_000L}s"
    else -> String.format(Locale.US, "%.1f min", ageMs / 60_000.0)
}

/**
 * Zero means nothing has been logged yet. Other values are formatted as a minute-resolution date
 * and time in the device's default time zone, with a new formatter made on each call.
 */
private fun formatDialogTimestamp(timestampMs: Long): String =
    if (timestampMs == 0L) {
        "none yet"
    } else {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(timestampMs))
    }

private fun formatDialogExternalBarometer(value: String): String =
    if (value == "#N/A") value else "$value mb"

/**
 * Whole numbers only, in feet for inHg or metres otherwise. Example: 328 ft in hPa mode is 328 /
 * 3.28084, about 99.97, shown as "100".
 */
private fun initialReferenceElevationText(referenceElevationFt: Double, pressureUnit: Int): String =
    if (pressureUnit == UNIT_INHG) {
        String.format("%.0f", referenceElevationFt)
    } else {
        String.format("%.0f", referenceElevationFt / 3.28084)
    }

/**
 * Inverse of initialReferenceElevationText: metres are multiplied back to feet, and feet pass
 * through.
 */
private fun displayElevationToFeet(value: Double, pressureUnit: Int): Double =
    if (pressureUnit == UNIT_INHG) value else value * 3.28084

/**
 * Rounded to the nearest whole unit. Example: 1000 ft in hPa mode is about 304.8 m and is shown as
 * "305 m".
 */
private fun formatDialogElevation(elevationFt: Double, pressureUnit: Int): String =
    if (pressureUnit == UNIT_INHG) {
        String.format("%d ft", elevationFt.roundToInt())
    } else {
        String.format("%d m", (elevationFt / 3.28084).roundToInt())
    }

/**
 * Same rounding and unit choice as formatDialogElevation, used for altitudes.
 */
internal fun formatDialogAltitude(altitudeFt: Double, pressureUnit: Int): String =
    if (pressureUnit == UNIT_INHG) {
        String.format("%d ft", altitudeFt.roundToInt())
    } else {
        String.format("%d m", (altitudeFt / 3.28084).roundToInt())
    }

/**
 * Two decimals with no unit, so the text can be edited and parsed back with toFloatOrNull.
 */
private fun formatPressureEntry(mb: Float, pressureUnit: Int): String =
    if (pressureUnit == UNIT_INHG) {
        String.format(Locale.US, "%.2f", Atmosphere.mbToInHg(mb))
    } else {
        String.format(Locale.US, "%.2f", mb)
    }

/**
 * Same format as formatPressureEntry with no plus sign. A negative intercept keeps its minus sign,
 * so the text still parses back.
 */
private fun formatPressureDeltaEntry(mb: Float, pressureUnit: Int): String =
    if (pressureUnit == UNIT_INHG) {
        String.format(Locale.US, "%.2f", Atmosphere.mbToInHg(mb))
    } else {
        String.format(Locale.US, "%.2f", mb)
    }

/**
 * Same conversion as displayPressureToMb, with the arguments in the other order.
 */
private fun displayPressureToHpa(value: Float, pressureUnit: Int): Float =
    if (pressureUnit == UNIT_INHG) Atmosphere.inHgToMb(value) else value

/**
 * Example trace: a result with pointCount 3, span 4.567, RMS 0.1234, no R2, no warning and no
 * reject gives the status text followed by "Points 3, span 4.57 hPa, RMS 0.123 hPa. Computed
 * values are shown but not saved yet. Press Apply to save them." On a hard reject the ending is
 * "Nothing applied." instead.
 */
private fun formatCalibrationComputeResult(result: CalibrationComputeResult): String {
    val residual = result.rmsResidualHpa?.let { String.format(Locale.US, ", RMS %.3f hPa", it) }.orEmpty()
    val rSquared = result.rSquared?.let { String.format(Locale.US, ", R2 %.5f", it) }.orEmpty()
    // The soft warning is dropped on a hard reject, so a rejected result never shows both
    // messages.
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
