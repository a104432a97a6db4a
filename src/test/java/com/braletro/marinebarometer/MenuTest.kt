package com.braletro.marinebarometer

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val prefs = BaroPreferences(app)
    private val log = PressureLog(app)
    private lateinit var activity: ComponentActivity
    private lateinit var sensor: PressureSensorManager

    @Before
    fun showMainScreen() {
        resetSharedState()
        prefs.pressureUnit = 1
        PressureInput.install()
        sensor = PressureInput.restoredSensor()
        activity = Ui.show { MainScreen(sensor, prefs, log, PressureTrendModel()) }
        sensor.register()
        PressureInput.send(1000f)
        Ui.idle()
    }

    /** Runs what the test left queued, so no Compose dispatch is lost when the looper resets. */
    @After
    fun settle() = Ui.idle()

    private fun open(item: String) {
        Ui.click("MENU")
        Ui.click(item)
    }

    @Test
    fun infoPagesShowTheirText() {
        for ((item, line) in listOf("INSTRUCTIONS" to "MENU > SETUP: pick the folder", "THEORY" to "Pcorr = a * Pfilt + b", "HELP" to "No reading:")) {
            open(item)
            assertTrue(item, Ui.has(line))
            Ui.click("OK")
        }
    }

    @Test
    fun dataShowsTheLiveValues() {
        open("DATA")
        assertTrue(Ui.has("Raw Pressure: 1000.00 hPa\nCorrected Pressure: 1000.00 hPa"))
        assertTrue(Ui.has("Log + Graph: OFF"))
        assertTrue(Ui.has("External Barometer (mb): #N/A"))
    }

    @Test
    fun aboutShowsTheVersion() {
        open("ABOUT")
        assertTrue(Ui.has("Beta Version 1.9.0"))
    }

    @Test
    fun setupKeepsThePickedFolderAndTheNextRowLandsThere() {
        val tree = FolderDocumentsProvider.install()
        open("SETUP")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))

        assertEquals(tree, PressureLog(app).logFolderUri)
        log.isRecording = true
        assertTrue(log.logSnapshotIfDue(buildCurrentPressureSnapshot(sensor, System.currentTimeMillis(), MAIN_APP_VERSION), GpsLogData()))
        assertEquals(2, FolderDocumentsProvider.logFile().readLines().size)
    }

    @Test
    fun calibrationCapturesPointsFitsAndAppliesWithinBounds() {
        open("CALIBRATE")
        Ui.type("Reference Elevation (m)", "abc")
        Ui.click("Apply")
        assertTrue(Ui.has("Invalid reference elevation."))
        assertTrue(Ui.has("Reference points this session: 0"))

        Ui.type("Reference Elevation (m)", "0")
        Ui.type("Calibration QNH (hPa)", "1005")
        Ui.click("Apply")
        assertTrue(Ui.has("Reference point captured: target station pressure 1005.00 hPa. Points this session: 1."))
        // A second point 10 hPa higher: the sensor starts afresh at 1010.
        sensor.unregister()
        sensor.register()
        PressureInput.send(1010f)
        Ui.type("Calibration QNH (hPa)", "1015.5")
        Ui.click("Apply")
        assertEquals(2, log.calibrationReferencePointCount)

        Ui.click("Compute")
        assertTrue(Ui.has("Linear fit computed from 2 points."))
        assertTrue(Ui.has("1.05000"))
        Ui.click("Apply", index = 1)
        assertTrue(Ui.has("Applied slope a 1.05000 and intercept b -45.00 hPa."))
        assertEquals(1015.5f, sensor.correctedPressureMb, 0.01f)
        assertEquals(1.05f, prefs.calibrationSlopeA)

        Ui.type("Slope a", "1.5")
        Ui.click("Apply", index = 1)
        assertTrue(Ui.has("Outside hard limits. Nothing applied."))
        assertEquals(1.05f, sensor.calibrationSlopeA)
        assertEquals(1.05f, prefs.calibrationSlopeA)
        Ui.click("Done")
        assertEquals("Barometer 1015.50 hPa", Ui.text("Barometer"))
    }
}
