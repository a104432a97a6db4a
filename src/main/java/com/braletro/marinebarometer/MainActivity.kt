/*
 * Hosts the app's single screen. The activity checks the beta gate, builds the sensor from saved
 * preferences, seeds the graph model from the log, and hands all four objects to MainScreen.
 * MainScreen reads the sensor, the log and the trend comparison into text each time it composes.
 * Setting changes are written both to the live object and to BaroPreferences. One string key
 * decides which dialog is open. Logging is switched by a flag on PressureLog plus starting or
 * stopping PressureLoggingService, while a loop keeps feeding the trend history from the live
 * reading whether or not logging is on.
 */
package com.braletro.marinebarometer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Version string written into trend snapshots and calibration points, and passed to the ABOUT
 * dialog.
 */
internal const val MAIN_APP_VERSION = "1.9.0"

/**
 * The screen offers the trend history a live snapshot this often; PressureLog keeps one per 5 min.
 */
private const val TREND_FEED_INTERVAL_MS = 60_000L

/**
 * Text of the INSTRUCTIONS dialog; as a raw string, its line breaks are shown as written.
 */
private const val INSTRUCTIONS_TEXT = """MENU > SETUP: pick the folder for the log. Rows go to MarineBarometer/pressure_log_v3.csv inside it.
LOG: switches Log + Graph on or off. While on, a foreground service samples the barometer, draws the 12 h graph and writes log rows, even with the screen off.
SET: sets the reference needle to the current reading, so the change since then is shown.
ALT: sets the altimeter reference (QNH, QFE or QNE; linked follows the live barometer).
UNITS: switches between inHg and hPa.
MENU > CALIBRATE: enter the reference elevation and the official QNH, press Apply to capture a point, Compute to fit, Apply below to save the coefficients."""

/**
 * Shown as fixed text by the THEORY dialog; no code in this file reads these numbers.
 */
private const val THEORY_TEXT = """Sea-level pressure from station pressure: P0 = P_station * (1 - 2.25577E-05 * h_m)^-5.25588.
Calibration: Pcorr = a * Pfilt + b, fitted by least squares to reference points (offset only below 5 hPa of spread).
Weather bands (sea level): under 982 hPa stormy, under 1000 rain, under 1023 change, under 1033 fair, above very fair.
3 h trend: -3 hPa or more rapid fall, under -1 falling, -1 to +1 stable, above +1 rising; at least 45 min of history is needed."""

private const val HELP_TEXT = """No reading: the device needs a pressure sensor.
No log rows: pick a log folder with MENU > SETUP and switch LOG on; DATA shows the last write status.
Trend shows COLLECTING until 45 min of history exist.
GPS fields show #N/A until location is allowed and a fix is under 60 s old."""

/**
 * The start: the beta gate first, then the sensor and logs restored from preferences and the main
 * screen. The sensor listens only while the activity is resumed.
 */
class MainActivity : ComponentActivity() {
    /**
     * Stays null until onCreate passes the beta gate, so onResume and onPause do nothing on the
     * expired path.
     */
    private var sensor: PressureSensorManager? = null
    /**
     * Left uninitialized on the expired path. onPause reads it only inside sensor?.let, and sensor
     * is assigned only after prefs, so it is never read there uninitialized.
     */
    private lateinit var prefs: BaroPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An expired build shows only this dialog. Returning skips creating the sensor, log and
        // trend model, and dismissing the dialog finishes the activity.
        if (BetaExpiry.isExpired()) {
            setContent {
                InfoDialog(
                    title = "Beta expired",
                    message = "This beta version of Marine Barometer expired after ${BetaExpiry.VALID_THROUGH_DISPLAY}.",
                    onDismiss = { finish() }
                )
            }
            return
        }
        prefs = BaroPreferences(this)
        val sensor = PressureSensorManager(getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Saved settings are copied into the sensor before it is stored and registered, so its
        // first readings already use them.
        prefs.restoreInto(sensor)
        val pressureLog = PressureLog(this)
        val trendModel = PressureTrendModel()
        // The graph model is seeded from logged history only when it holds no points, so points it
        // already has are never replaced.
        if (trendModel.pointCount == 0) {
            trendModel.replaceAcceptedPoints(pressureLog.loadGraphHistory(System.currentTimeMillis()))
        }
        this.sensor = sensor
        setContent { MainScreen(sensor, prefs, pressureLog, trendModel) }
    }

    override fun onResume() {
        super.onResume()
        sensor?.register()
    }

    override fun onPause() {
        sensor?.let {
            // The last sea-level reading is saved before listening stops, so the value is kept
            // while the activity is in the background.
            prefs.seaLevelPressureMb = it.barometerSeaLevelPressureMb
            it.unregister()
        }
        super.onPause()
    }
}

/**
 * The main screen: reading, reference needle, weather line, altimeter, MENU and UNITS, and the
 * graph panel with ALT, UNITS and LOG.
 */
@Composable
fun MainScreen(
    sensor: PressureSensorManager,
    prefs: BaroPreferences,
    pressureLog: PressureLog,
    trendModel: PressureTrendModel
) {
    val context = LocalContext.current
    // Unit is an index of 0 or 1; toggleUnits flips it and saves it, so the choice outlasts this
    // screen.
    var unit by remember { mutableIntStateOf(prefs.pressureUnit) }
    // Starts from PressureLog's flag, so the LOG state shown on entry matches it.
    var recording by remember { mutableStateOf(pressureLog.isRecording) }
    // Key of the open dialog. Null shows no dialog, and so does any key that the when below does
    // not match.
    var dialog by remember { mutableStateOf<String?>(null) }
    val toggleUnits = {
        unit = if (unit == 0) 1 else 0
        prefs.pressureUnit = unit
    }
    // The log flag and the UI state change before the service is started or stopped. ContextCompat
    // uses startForegroundService where the platform requires it.
    val setLogging = { on: Boolean ->
        pressureLog.isRecording = on
        recording = on
        val intent = Intent(context, PressureLoggingService::class.java)
        if (on) ContextCompat.startForegroundService(context, intent) else context.stopService(intent)
    }
    // The grant result is ignored: logging is switched on whether the user allowed location or
    // not.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        setLogging(true)
    }
    // A null uri means the picker was cancelled, and the folder stays as it was. The persistable
    // grant keeps read and write access to the tree across restarts.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            pressureLog.logFolderUri = uri
        }
    }
    // Feeds the weather trend from the live reading, so it builds up with logging off too.
    LaunchedEffect(sensor) {
        // Keyed on sensor, the loop runs while this screen is composed and restarts only if the
        // sensor instance changes. It is cancelled inside delay when the screen leaves.
        while (true) {
            // Nothing is recorded before the first pressure event, so a sensor that has not
            // reported yet adds no snapshot to the trend.
            if (sensor.hasReceivedPressureEvent) {
                pressureLog.recordTrendSnapshot(buildCurrentPressureSnapshot(sensor, System.currentTimeMillis(), MAIN_APP_VERSION))
            }
            delay(TREND_FEED_INTERVAL_MS)
        }
    }

    // Read once per composition and shared by the headline, the change text, the weather status
    // and the calibration and altimeter dialogs.
    val seaLevelMb = sensor.barometerSeaLevelPressureMb
    // The comparison may be null; its snapshot pressure and its age are then passed to buildStatus
    // as null.
    val comparison = pressureLog.trendComparison(System.currentTimeMillis())
    val weather = WeatherInterpretation.buildStatus(seaLevelMb, comparison?.snapshot?.seaLevelPressureMb, comparison?.hoursAgo)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            if (sensor.isSensorAvailable) "Barometer ${formatDialogPressure(seaLevelMb, unit)}" else "No pressure sensor",
            fontSize = 24.sp
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The change is the reading minus the reference: a reading of 1013.2 hPa against a
            // reference of 1010.0 hPa gives a change of 3.2 hPa, formatted in the current unit.
            Text(
                "Reference ${formatDialogPressure(sensor.barometerReferenceMb, unit)} " +
                    "(change ${formatDialogPressureDelta(seaLevelMb - sensor.barometerReferenceMb, unit)})",
                modifier = Modifier.weight(1f)
            )
            // The new reference is read back from the sensor after the reset and then saved, so
            // prefs hold exactly the value the sensor now uses.
            Button(onClick = {
                sensor.resetBarometerReferenceToCurrent()
                prefs.barometerReferenceMb = sensor.barometerReferenceMb
            }) { Text("SET") }
        }
        // Underscores in the enum names become spaces, and a missing 3 h change shows as --.
        Text(
            "${weather.category.name.replace('_', ' ')} • ${weather.trend.name.replace('_', ' ')} • 3h " +
                (weather.pressureChange3h?.let { formatDialogPressureDelta(it, unit) } ?: "--")
        )
        Text("Altitude ${formatDialogAltitude(sensor.altitudeFt, unit)} • ${sensor.altimeterReferenceStatusText}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { dialog = "MENU" }) { Text("MENU") }
            Button(onClick = toggleUnits) { Text("UNITS") }
        }
        // The panel's LOG button asks for location only when logging is being switched on, GPS
        // logging is enabled and the permission is missing. In every other case it toggles logging
        // directly, and switching logging off never asks.
        PressureTrendGraphPanel(
            trendModel = trendModel,
            isRecording = recording,
            hasPressureSensor = sensor.isSensorAvailable,
            pressureUnit = unit,
            onToggleUnits = toggleUnits,
            onShowAltimeter = { dialog = "ALT" },
            onShowLog = {
                val needsLocation = FeatureFlags.ENABLE_GPS_LOGGING && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                if (!recording && needsLocation) {
                    locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                } else {
                    setLogging(!recording)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp)
        )
    }

    // Every dialog closes by clearing the key. MENU items open their dialog by setting a new key,
    // and SETUP clears the key before launching the picker, so the menu is gone first.
    val close = { dialog = null }
    // The CALIBRATE apply-reference callback saves the elevation to the sensor and to prefs. It
    // then captures a point holding the current raw and filtered readings and the target station
    // pressure computed from the entered QNH and elevation. Next it calls clearForNewContext on
    // the graph model and returns the status text, where Locale.US keeps the decimal point
    // whatever the device locale. The ALT dialog's callbacks apply the selection to the sensor
    // first and then save the sensor's resulting altimeter state to prefs.
    when (dialog) {
        "MENU" -> AppMenuDialog(
            onSetup = {
                dialog = null
                folderPicker.launch(null)
            },
            onInstructions = { dialog = "INSTRUCTIONS" },
            onData = { dialog = "DATA" },
            onTheory = { dialog = "THEORY" },
            onCalibrate = { dialog = "CALIBRATE" },
            onHelp = { dialog = "HELP" },
            onAbout = { dialog = "ABOUT" },
            onDismiss = close
        )
        "INSTRUCTIONS" -> InfoDialog("INSTRUCTIONS", INSTRUCTIONS_TEXT, close)
        "THEORY" -> InfoDialog("THEORY", THEORY_TEXT, close)
        "HELP" -> InfoDialog("HELP", HELP_TEXT, close)
        "DATA" -> DataDialog(sensor, pressureLog, unit, close)
        "ABOUT" -> AboutDialog(MAIN_APP_VERSION, close)
        "CALIBRATE" -> CalibrationDialog(
            currentReferenceElevationFt = sensor.referenceElevationFt,
            currentCalibrationSlopeA = sensor.calibrationSlopeA,
            currentCalibrationInterceptMb = sensor.calibrationInterceptMb,
            currentQnhMb = seaLevelMb,
            currentRawPressureMb = sensor.rawPressureMb,
            currentFilteredPressureMb = sensor.filteredPressureMb,
            hasPressureSensor = sensor.isSensorAvailable,
            referencePointCount = pressureLog.calibrationReferencePointCount,
            pressureUnit = unit,
            onToggleUnits = toggleUnits,
            onApplyReferenceElevation = { elevationFt, qnhHpa ->
                sensor.setReferenceElevationFt(elevationFt)
                prefs.referenceElevationFt = elevationFt
                val targetHpa = CalibrationModel.targetStationPressureHpa(qnhHpa, elevationFt)
                pressureLog.captureCalibrationReferencePoint(
                    CalibrationReferencePoint(
                        timestampMs = System.currentTimeMillis(),
                        referenceElevationFt = elevationFt,
                        qnhHpa = qnhHpa,
                        rawPressureHpa = sensor.rawPressureMb,
                        filteredPressureHpa = sensor.filteredPressureMb,
                        targetStationPressureHpa = targetHpa,
                        deviceId = Build.MODEL ?: "#N/A",
                        appVersion = MAIN_APP_VERSION,
                        source = "CALIBRATE",
                        status = "captured"
                    )
                )
                trendModel.clearForNewContext()
                String.format(
                    Locale.US,
                    "Reference point captured: target station pressure %.2f hPa. Points this session: %d.",
                    targetHpa,
                    pressureLog.calibrationReferencePointCount
                )
            },
            onCompute = { CalibrationModel.compute(pressureLog.calibrationReferencePoints) },
            onApply = { slopeA, interceptMb ->
                if (!CalibrationModel.isWithinHardBounds(slopeA, interceptMb)) {
                    "Outside hard limits. Nothing applied."
                } else {
                    // Only coefficients inside the hard bounds reach this point. The sensor and
                    // prefs are updated together, so the live and saved values match.
                    sensor.setCalibrationCoefficients(slopeA, interceptMb)
                    prefs.calibrationSlopeA = slopeA
                    prefs.calibrationInterceptMb = interceptMb
                    // Returns the text the dialog shows; for example, a slope of 1.00012 and an
                    // intercept of -0.35 give "Applied slope a 1.00012 and intercept b -0.35 hPa."
                    String.format(Locale.US, "Applied slope a %.5f and intercept b %.2f hPa.", slopeA, interceptMb)
                }
            },
            onDismiss = close
        )
        "ALT" -> PressureSettingDialog(
            title = "Altimeter Setting",
            preview = AltimeterReferenceState(
                mode = sensor.altimeterMode,
                linkState = sensor.altimeterLinkState,
                effectiveReferenceMb = sensor.altimeterSettingMb,
                qnhSourceMb = sensor.altimeterQnhSourceMb,
                qfeReferenceMb = sensor.altimeterQfeReferenceMb,
                statusText = sensor.altimeterReferenceStatusText
            ),
            currentMarineBarometerMb = seaLevelMb,
            referenceElevationFt = sensor.referenceElevationFt,
            hasPressureSensor = sensor.isSensorAvailable,
            pressureUnit = unit,
            initialMode = sensor.altimeterMode,
            initialLinkState = sensor.altimeterLinkState,
            initialQneSelected = sensor.altimeterMode == AltimeterMode.QNE,
            onDismiss = close,
            onApplyReference = { mode, linkState, pressureMb ->
                sensor.applyAltimeterReferenceSelection(mode, linkState, pressureMb)
                prefs.saveAltimeterFrom(sensor)
            },
            onApplyQne = {
                sensor.applyAltimeterReferenceSelection(AltimeterMode.QNE, AltimeterLinkState.UNLINKED, 0f)
                prefs.saveAltimeterFrom(sensor)
            }
        )
    }
}
